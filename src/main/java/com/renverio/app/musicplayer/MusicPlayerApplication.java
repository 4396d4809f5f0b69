/*
 * Application entry point that initializes the Firebase Analytics instance as soon as the process
 * starts.
 */
package com.renverio.app.musicplayer;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MusicPlayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseAnalytics.getInstance(this);
    }


}
