// Host stand-in for the device's media extractor, for Robolectric runs only: Robolectric's
// ShadowMediaExtractor hands out the registered track bytes but leaves sample time, sample flags and seeking
// to empty natives and reads the rest of the track as one sample; for the 16-bit PCM tracks HostMedia registers,
// this adds them from the read position and reads device-sized samples.
// Use with @Config(shadows = ShadowTimedMediaExtractor.class).
package com.renverio.app.musicplayer.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;

@Implements(MediaExtractor.class)
public class ShadowTimedMediaExtractor extends ShadowMediaExtractor {

    private int selected() {
        return ReflectionHelpers.<Integer>getField(this, "selectedTrackIndex");
    }

    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private int length(int track) {
        List<Object> tracks = ReflectionHelpers.getField(this, "tracks");
        return ReflectionHelpers.<byte[]>getField(tracks.get(track), "sampleData").length;
    }

    private int frameBytes(int track) {
        return getTrackFormat(track).getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
    }

    private long bytesPerSecond(int track) {
        return (long) getTrackFormat(track).getInteger(MediaFormat.KEY_SAMPLE_RATE) * frameBytes(track);
    }

    @Implementation
    protected long getSampleTime() {
        int t = selected();
        if (t < 0 || positions()[t] >= length(t)) return -1;
        return positions()[t] * 1_000_000L / bytesPerSecond(t);
    }

    @Implementation
    protected int getSampleFlags() {
        return getSampleTime() < 0 ? 0 : MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    /** As the device: one sample of at most the track's max input size, written at offset; the buffer's position stays. */
    @Implementation
    protected int readSampleData(ByteBuffer byteBuf, int offset) {
        int t = selected();
        if (t < 0) return 0;
        int pos = positions()[t];
        if (pos >= length(t)) return -1;
        int size = Math.min(Math.min(byteBuf.capacity() - offset, length(t) - pos), getTrackFormat(t).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        List<Object> tracks = ReflectionHelpers.getField(this, "tracks");
        byte[] data = ReflectionHelpers.getField(tracks.get(t), "sampleData");
        for (int i = 0; i < size; i++) byteBuf.put(offset + i, data[pos + i]);
        ReflectionHelpers.<int[]>getField(this, "trackLastReadSize")[t] = size;
        return size;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int t = selected();
        if (t < 0) return;
        long pos = Math.max(0, timeUs) * bytesPerSecond(t) / 1_000_000L;
        pos -= pos % frameBytes(t);
        positions()[t] = (int) Math.min(pos, length(t));
    }
}
