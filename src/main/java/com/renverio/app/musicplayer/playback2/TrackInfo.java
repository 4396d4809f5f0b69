package com.renverio.app.musicplayer.playback2;

import android.graphics.Bitmap;
import android.net.Uri;

import com.renverio.app.musicplayer.MediaItem;

/**
 * Mutable state of one track. A value of -1 in trackId or seekPosition means unset.
 */
public class TrackInfo {
    public long trackId = -1;

    public long seekPosition = -1;
    public long playedMs = 0;
    public String genre = "";
    public String artist;
    public String title;
    public String album = "";
    public long dateAdded;
    public long albumId;
    public String lyricsPath;
    public Uri uri;
    public boolean enabled = true;
    public boolean loaded;
    public AudioDecoder.SegmentBounds segment = new AudioDecoder.SegmentBounds();
    public long durationMs;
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
     * hasSegment follows loaded.
     */
    public AudioDecoder.DecodeRequest toDecodeRequest() {
        AudioDecoder.DecodeRequest request = new AudioDecoder.DecodeRequest();
        request.uri = uri;
        request.segment = segment.copy();
        request.hasSegment = loaded;
        request.durationUs = durationMs;
        request.speed = speed;

        return request;
    }

    /**
     * Resets the per-play state (loaded, seekPosition, playedMs, lyricsPath), so a reused instance
     * does not carry over the previous track's seek or segment flag.
     */
    public void loadFrom(MediaItem o) {
        uri = o.getContentUri();
        trackId = o.getSongId();
        title = o.getTitle();
        artist = o.getArtist();
        dateAdded = o.getArtistId();
        albumId = o.getAlbumId();
        album = o.getAlbum();
        durationMs = o.getDurationMs() * 1000L;

        loaded = false;
        lyricsPath = "";
        seekPosition = -1;
        playedMs = 0;
        genre = o.getFilePath();
    }
}
