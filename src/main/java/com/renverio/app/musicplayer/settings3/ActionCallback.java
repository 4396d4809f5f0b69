/*
 * Callback with no arguments and no result, invoked through run.
 */
package com.renverio.app.musicplayer.settings3;

public interface ActionCallback {
    void run();
}
