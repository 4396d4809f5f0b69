/*
 * Implements MediaSource by passing each call straight to one MediaExtractor that this object owns
 * from construction until release.
 */
package com.renverio.app.musicplayer.audio;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads samples straight from the file through android.media.MediaExtractor.
 */
public class MediaExtractorSource implements MediaSource {

    /**
     * The extractor is created together with this object, so setDataSource must come before any
     * track or sample call. After release the object can't be used again.
     */
    private final MediaExtractor extractor = new MediaExtractor();

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        // The null header map sends no extra headers; headers only matter for network uris.
        extractor.setDataSource(context, uri, null);
    }

    @Override
    public int getTrackCount() {
        return extractor.getTrackCount();
    }

    @Override
    public MediaFormat getTrackFormat(int index) {
        return extractor.getTrackFormat(index);
    }

    @Override
    public void selectTrack(int index) {
        extractor.selectTrack(index);
    }

    @Override
    public void seekTo(long timeUs, int mode) {
        extractor.seekTo(timeUs, mode);
    }

    @Override
    public long getSampleTime() {
        // MediaExtractor itself returns -1 here when no sample is left, so no translation is
        // needed.
        return extractor.getSampleTime();
    }

    @Override
    public int readSampleData(ByteBuffer buffer, int offset) {
        return extractor.readSampleData(buffer, offset);
    }

    @Override
    public int getSampleFlags() {
        return extractor.getSampleFlags();
    }

    @Override
    public void advance() {
        extractor.advance();
    }

    @Override
    public void release() {
        extractor.release();
    }
}
