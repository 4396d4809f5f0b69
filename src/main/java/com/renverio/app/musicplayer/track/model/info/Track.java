package com.renverio.app.musicplayer.track.model.info;

import com.renverio.app.musicplayer.playback.queue.Orderable;

/**
 * Read-only view of a song's album id, artist, song id, title and visibility, which is also Orderable.
 */
public interface Track extends Orderable {
    long getAlbumId();
    String getArtist();
    long getSongId();
    String getTitle();
    boolean isVisible();
}
