/*
 * Logs a tag at start and, on stop, the milliseconds since the last start, both under the log tag
 * player_media. Constructing the timer starts it, and calling start again resets it.
 */
package com.renverio.app.musicplayer.common;

import android.util.Log;

public class PerfTimer {
    private final String tag;
    private long startTime;

    public PerfTimer(String tag) {
        this.tag = tag;
        start();
    }

    public void start() {
        Log.d("player_media", tag + ":start");
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        Log.d("player_media", tag + ":end --> " + (System.currentTimeMillis() - startTime));
    }
}
