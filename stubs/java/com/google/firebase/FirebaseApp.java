// Stand-in for Firebase's FirebaseApp (no real network): holds the application context. FirebaseInitProvider
// (manifest) or the app's first Firebase call with a context (FirebaseAnalytics.getInstance in
// Application.onCreate) sets it up, so the context-free getInstance() calls that follow have it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new process (or a new test application) brings a new context.
        if (instance == null) instance = new FirebaseApp(app);
        else instance.context = app;
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
