/*
 * Decodes one slice of a cached compressed audio stream with a MediaCodec decoder on the calling
 * thread and hands each decoded buffer to a sink. run() takes a partial wake lock and creates and
 * starts a decoder for the given format. It splits the source's chunks into segmentCount slices by
 * integer division and seeks a little before its own slice. It then alternates between feeding
 * input chunks and draining output until the decoder signals end of stream. The finally block
 * stops the codec and releases the wake lock and the source session, then drops the source, sink
 * and context, so each instance serves a single run.
 */
package com.renverio.app.musicplayer.v2.repeatedit;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.PowerManager;
import android.util.Log;

import com.renverio.app.musicplayer.audio.cache.CacheReader;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SegmentDecoder implements Runnable {

    /**
     * Receives each decoded buffer together with the segment index, the count of valid bytes, its
     * timestamp, and the slice's start and end times. The codec takes the buffer back as soon as
     * onSample returns, so a sink must copy what it needs during the call.
     */
    public interface SampleSink {
        void onSample(int segmentIndex, ByteBuffer buffer, int size, long presentationTimeUs, long startUs, long endUs);
    }

    private Context context;
    private final MediaFormat format;
    private CacheReader.Session source;
    private final int segmentIndex;
    private final int segmentCount;
    private SampleSink sink;
    private MediaCodec codec;
    private PowerManager.WakeLock wakeLock;

    public SegmentDecoder(
            Context context,
            MediaFormat format,
            CacheReader.Session source,
            int segmentIndex,
            int segmentCount,
            SampleSink sink) {
        this.format = format;
        this.source = source;
        this.context = context;
        this.segmentIndex = segmentIndex;
        this.segmentCount = segmentCount;
        this.sink = sink;
    }

    /**
     * The lock has no timeout and is held until releaseWakeLock runs in the finally block of run;
     * a second call while it is held does nothing.
     */
    private void acquireWakeLock(Context context) {
        if (wakeLock != null) return;

        PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "musicplayer:wakelock_decoding"
        );
        wakeLock.acquire();
    }

    @Override
    public void run() {
        try {
            acquireWakeLock(context);
            codec = createCodec(format);

            int totalChunks = source.chunkCount();
            // Both bounds multiply before dividing so neighbouring slices meet without gaps;
            // numChunks is an exclusive end index, not a count. Example: 10 chunks, segmentIndex
            // 1, segmentCount 4 gives startIndex 10*1/4 = 2 and end 10*2/4 = 5, so this slice
            // reads chunks 2 to 4.
            int startIndex =
                    totalChunks * segmentIndex / segmentCount;
            int numChunks =
                    totalChunks * (segmentIndex + 1) / segmentCount;

            long startUs = source.timestampAt(startIndex);
            // The slice's end time is the timestamp of its last chunk; sinks use it with startUs
            // to measure progress and to detect the final buffer.
            long segmentEndUs = source.timestampAt(numChunks - 1);

            // Reading starts two chunks before the slice so the decoder has earlier data to prime
            // from; the output those chunks produce falls before startUs and is filtered out
            // below.
            int startReadIndex = (startIndex != 0 ? startIndex - 2 : 0);

            source.seekToIndex(startReadIndex);

            int chunksRead = startReadIndex;
            boolean inputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            while (true) {
                if (!inputDone) {
                    // A timeout of 0 makes both dequeue calls non-blocking, so the loop keeps
                    // polling input and output on every pass.
                    int inputBufferIndex = codec.dequeueInputBuffer(0);
                    if (inputBufferIndex >= 0) {
                        // When the exclusive end index is reached, an empty buffer flagged
                        // end-of-stream is queued once and input stops; output keeps being drained
                        // until the decoder passes the flag through.
                        if (chunksRead >= numChunks) {
                            codec.queueInputBuffer(inputBufferIndex,
                                                   0, 0, 0,
                                                   MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            ByteBuffer inputBuffer =
                                    codec.getInputBuffer(inputBufferIndex);
                            // The timestamp and size are read before readChunk, and advance runs
                            // only after the chunk is queued, so all three refer to the same
                            // chunk.
                            long presentationTimeUs =
                                    source.currentTimestamp();
                            int sampleSize =
                                    source.chunkSize();
                            inputBuffer.put(source.readChunk(), 0, sampleSize);
                            codec.queueInputBuffer(inputBufferIndex,
                                                   0, sampleSize,
                                                   presentationTimeUs, 0);
                            source.advance();
                            chunksRead++;
                        }
                    }
                }

                int outputBufferIndex = codec.dequeueOutputBuffer(info, 0);
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer =
                            codec.getOutputBuffer(outputBufferIndex);

                    if (outputBuffer == null) {
                        Log.d("musicplayer_media", "outputBuffer==null");
                    } else {
                        long presentationTimeUs = info.presentationTimeUs;
                        // Priming output from before the slice, and the empty end-of-stream
                        // buffer, are not passed to the sink.
                        if (presentationTimeUs >= startUs &&
                                (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                            dispatchSample(outputBuffer, info.size, presentationTimeUs, startUs, segmentEndUs);
                        }
                        // The buffer goes back to the codec right after dispatch, which is why
                        // sinks must not keep a reference to it.
                        codec.releaseOutputBuffer(outputBufferIndex, false);

                        // This is the only exit from the loop; a null output buffer is just logged
                        // and polling continues.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            // The IOException can come from createCodec; after it is printed, the finally block
            // still releases the wake lock and the source.
            e.printStackTrace();
        } finally {
            // codec is still null if creating it failed, so there is nothing to stop.
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }

            releaseWakeLock();
            context = null;
            sink = null;
            source.release();
            source = null;
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * The decoder is chosen by the format's MIME type and configured with no surface and no flags,
     * so it decodes into byte buffers read back through getOutputBuffer.
     */
    private MediaCodec createCodec(MediaFormat format)
            throws java.io.IOException {
        String mime = format.getString(MediaFormat.KEY_MIME);
        MediaCodec codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, null, null, 0);
        codec.start();
        return codec;
    }

    private void dispatchSample(ByteBuffer buffer,
                                int size,
                                long timeUs,
                                long startUs,
                                long endUs) {
        sink.onSample(segmentIndex, buffer, size, timeUs, startUs, endUs);
    }
}
