// Stand-in for Firebase Analytics (no real network): accepts calls and sends nothing; getInstance also sets up
// FirebaseApp with the application context.
package com.google.firebase.analytics;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        FirebaseApp.initializeApp(context);
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }
}
