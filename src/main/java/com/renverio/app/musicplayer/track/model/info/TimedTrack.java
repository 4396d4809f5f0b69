/*
 * Adds an id, a name and start and end times to Track.
 */
package com.renverio.app.musicplayer.track.model.info;

public interface TimedTrack extends Track{
    long getId();
    String getName();
    long getStartTime();
    long getEndTime();
}
