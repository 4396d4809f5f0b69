/*
 * Commands and queries a playback engine exposes to its callers.
 */
package com.renverio.app.musicplayer.playback2;

public interface PlaybackControl {
    void play();
    void stop();
    void next();
    TrackInfo getCurrentTrack();
    float getSpeed();
}
