/*
 * Turns a key press into a keyPressedEvent bundle carrying the key name and hands it to logEvent,
 * and any Exception or Error raised on the way is printed and never reaches the caller.
 */
package com.renverio.app.musicplayer.analytics;

import android.content.Context;
import android.os.Bundle;

public class Analytics {

    // Event logging is disabled; events are dropped.
    private static void logEvent(Context context, String eventName, Bundle bundle) {
    }

    public static void logKeyPressed(Context context, String keyName) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("keyName", keyName);
            logEvent(context, "keyPressedEvent", bundle);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }
}
