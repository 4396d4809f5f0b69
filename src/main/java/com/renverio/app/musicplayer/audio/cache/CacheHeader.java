package com.renverio.app.musicplayer.audio.cache;

/**
 * Class containing the audio format header information read from a cache index.
 */
public class CacheHeader {

    /**
     * The sample rate of the audio
     */
    public int sampleRate;

    /**
     * The number of channels of the audio
     */
    public int channels;
}
