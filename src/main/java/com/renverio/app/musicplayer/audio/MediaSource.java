package com.renverio.app.musicplayer.audio;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A MediaExtractor-shaped source of compressed samples, so AudioDecoder can read either a live
 * extractor or a cached copy.
 */
public interface MediaSource {

    void setDataSource(Context context, Uri uri) throws IOException;

    int getTrackCount();

    MediaFormat getTrackFormat(int index);

    void selectTrack(int index);

    void seekTo(long timeUs, int mode);

    /**
     * Returns -1 once no sample is left.
     */
    long getSampleTime();

    /**
     * Returns a negative value once no sample is left.
     */
    int readSampleData(ByteBuffer buffer, int offset);

    int getSampleFlags();

    void advance();

    void release();
}
