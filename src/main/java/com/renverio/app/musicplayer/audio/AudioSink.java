package com.renverio.app.musicplayer.audio;

import java.nio.ByteBuffer;

/**
 * Plays interleaved 16-bit PCM. Writes block until the data is queued, which paces the decoder.
 */
public interface AudioSink {

    /**
     * Writes size bytes from the buffer's current position.
     */
    void writeBuffer(ByteBuffer buffer, int size);

    void writeBytes(byte[] data, int length);

    void setSpeed(float speed);

    void setPitch(float pitch);

    /**
     * Discards audio that is queued but not yet played.
     */
    void flush();

    void release();
}
