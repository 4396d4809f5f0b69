package com.renverio.app.musicplayer.audio.cache;

/**
 * One cached sample: its timestamp, its size and its byte position in the data file.
 */
public class CacheEntry {

    public final long timestamp;

    public final int size;

    public final long offset;

    public CacheEntry(long timestamp, int size, long offset) {
        this.timestamp = timestamp;
        this.size = size;
        this.offset = offset;
    }
}
