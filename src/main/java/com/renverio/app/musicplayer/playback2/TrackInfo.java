package com.renverio.app.musicplayer.playback2;

import android.graphics.Bitmap;
import android.net.Uri;

import com.renverio.app.musicplayer.MediaItem;

/**
 * Mutable state of one track. A value of -1 in trackId or entryId means unset.
 */
public class TrackInfo {
    public long trackId = -1;

    public long entryId = -1;
    public long playedUs = 0;
    public String path = "";
    public String artist;
    public String title;
    public String album = "";
    public long artistId;
    public long albumId;
    public String partName;
    public Uri uri;
    public boolean enabled = true;
    public boolean hasSegment;
    public AudioDecoder.SegmentBounds segment = new AudioDecoder.SegmentBounds();
    public long durationUs;
    public Bitmap artwork = null;
    public float speed = 1f;

    /**
     * The empty track is disabled, so it can be told apart from a loaded one.
     */
    public static TrackInfo createEmpty() {
        TrackInfo e = new TrackInfo();
        e.enabled = false;
        return e;
    }

    /**
     * The segment is copied, so later edits to this track do not reach a decode already running.
     */
    public AudioDecoder.DecodeRequest toDecodeRequest() {
        AudioDecoder.DecodeRequest request = new AudioDecoder.DecodeRequest();
        request.uri = uri;
        request.segment = segment.copy();
        request.hasSegment = hasSegment;
        request.durationUs = durationUs;
        request.speed = speed;

        return request;
    }

    /**
     * Resets the per-play state (hasSegment, entryId, playedUs, partName), so a reused instance
     * does not carry over the previous track's seek or segment flag.
     */
    public void loadFrom(MediaItem o) {
        uri = o.getContentUri();
        trackId = o.getSongId();
        title = o.getTitle();
        artist = o.getArtist();
        artistId = o.getArtistId();
        albumId = o.getAlbumId();
        album = o.getAlbum();
        durationUs = o.getDurationMs() * 1000L;

        hasSegment = false;
        partName = "";
        entryId = -1;
        playedUs = 0;
        path = o.getFilePath();
    }
}
