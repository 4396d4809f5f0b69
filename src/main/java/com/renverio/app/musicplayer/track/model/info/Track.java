package com.renverio.app.musicplayer.track.model.info;

import com.renverio.app.musicplayer.playback.queue.Orderable;

/**
 * Read-only view of a song's id, title, duration, artist and visibility, which is also Orderable.
 */
public interface Track extends Orderable {
    long getSongId();
    String getTitle2();
    long getDuration();
    String getArtist();
    boolean isVisible();
}
