/*
 * Serves one audio track to a decoder from an on-disk cache instead of the original source.
 * setDataSource opens the URI with a MediaExtractor, picks the first track whose MIME type starts
 * with "audio/", and records its duration, channel count and sample rate. If no usable cache
 * exists, it copies every sample and its timestamp into one, opens a reader session on the cache,
 * and then releases the extractor. After that, the reading, seeking and advancing calls of
 * MediaSource all go through that session.
 */
package com.renverio.app.musicplayer.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import com.renverio.app.musicplayer.audio.cache.CacheFiles;
import com.renverio.app.musicplayer.audio.cache.CacheReader;
import com.renverio.app.musicplayer.audio.cache.CacheWriter;
import com.renverio.app.musicplayer.common.ProgressBroadcasts;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MemoryExtractor implements MediaSource {
    private Uri sourceUri;
    private MediaExtractor extractor = null;
    private MediaFormat trackFormat;
    private CacheReader.Session reader;
    private CacheReader cache;
    private long durationUs;
    private int sampleRate;
    private int channelCount;

    /**
     * Static, so it is shared by every instance. It is set when a cache build starts and cleared
     * when a build completes or prepareSource catches its IOException.
     */
    public static boolean isCaching = false;

    /**
     * Returns true only once a reader session is open on the cache.
     */
    private boolean prepareSource(Context context) {
        boolean cacheExist = false;

        try {
            if (!selectAudioTrack(context)) {
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }

                return false;
            }
        } catch (Exception e) {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }

            return false;
        }

        // If opening an existing cache throws, cacheExist falls back to false, so the cache is
        // rebuilt from the extractor below.
        if (CacheFiles.isCached(context, sourceUri)) {
            try {
                cacheExist = true;
                createReader(context);
            } catch (Exception e) {
                cacheExist = false;
                e.printStackTrace();
            }
        }

        if (!cacheExist) {
            try {
                writeCache(context);
                createReader(context);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed build ends the caching state and its dialog, and reports failure.
                isCaching = false;
                ProgressBroadcasts.sendStopNormalDialog(context);
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
                return false;
            }
        }

        // From here on, samples come from the cache, so the extractor is no longer needed;
        // getTrackFormat keeps returning the saved trackFormat.
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        return true;
    }

    private void createReader(Context context) throws IOException {
        cache = new CacheReader(context, sourceUri);
        reader = cache.openSession(context);
    }

    /**
     * The first audio track wins. Because trackFormat is overwritten for each track checked, a
     * false result leaves it holding the last track's format.
     */
    private boolean selectAudioTrack(Context context) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(context, sourceUri, null);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            trackFormat = extractor.getTrackFormat(i);
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);

            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i);

                durationUs = trackFormat.getLong(MediaFormat.KEY_DURATION);
                channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                return true;
            }
        }
        return false;
    }

    private void writeCache(Context context) throws IOException {
        ProgressBroadcasts.sendStartNormalDialog(context);

        isCaching = true;

        CacheWriter writer = new CacheWriter(context, sourceUri);
        try {

        writer.writeHeader(durationUs, channelCount, sampleRate);

        // The same buffer is reused for every sample; clear() at the end of each pass resets it
        // for the next read.
        int chunkSize = 1024 * 512; // 512 KiB
        ByteBuffer buffer = ByteBuffer.allocate(chunkSize);

        while (true) {
            long sampleTime = extractor.getSampleTime();
            if ((extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0) {
                Log.d("hcjo_media", "not key frame");
            }

            int sampleSize = extractor.readSampleData(buffer, 0);
            // A time of -1 or a size of zero or less means no sample is available here, so nothing
            // is written for this position.
            if (sampleTime != -1 && sampleSize > 0) {
                byte[] data = new byte[sampleSize];
                buffer.get(data, 0, sampleSize);
                writer.writeChunk(sampleTime, sampleSize, data);
            }

            // advance() returns false after the last sample, which is the only normal exit from
            // the loop.
            if (!extractor.advance()) {
                break;
            }
            ((Buffer) buffer).clear();
        }

        } catch (IOException | RuntimeException e) {
            // A cache cut short must not be read back later as the whole track.
            CacheFiles.getInfoFile(context, sourceUri).delete();
            CacheFiles.getCheckFile(context, sourceUri).delete();
            throw e;
        } finally {
            writer.close();
        }

        // Reached only after the whole track has been written.
        isCaching = false;

        ProgressBroadcasts.sendStopNormalDialog(context);
    }

    @Override
    public void release() {
        // Each field is nulled after release, so a second call does nothing.
        if (extractor != null) {
            extractor.release();
        }
        extractor = null;

        if (reader != null) {
            reader.release();
            reader = null;
        }

        if (cache != null) {
            cache.close();
            cache = null;
        }
    }

    /**
     * This and the other reader-backed methods need a successful setDataSource first; reader is
     * null before that and after release().
     */
    @Override
    public void advance() {
        reader.advance();
    }

    @Override
    public long getSampleTime() {
        return reader.currentTimestamp();
    }

    @Override
    public MediaFormat getTrackFormat(int index) {
        // The index is ignored, since only the one selected audio track is exposed.
        return trackFormat;
    }

    @Override
    public int getTrackCount() {
        return 1;
    }

    @Override
    public void selectTrack(int i) {
        //Nothing to do.
    }

    @Override
    public int readSampleData(ByteBuffer buffer, int offset) {
        // An IOException is logged and -1 is returned.
        int read = -1;
        try {
            read = reader.read(buffer, offset);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return read;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        sourceUri = uri;

        long t1 = System.currentTimeMillis();

        // Any preparation failure surfaces here as an IOException with no message.
        if (!prepareSource(context)) {
            throw new IOException();
        }

        long t2 = System.currentTimeMillis();

        Log.d("hcjo_media", "elapsed time for MemoryExtract:" + (t2 - t1));
    }

    @Override
    public int getSampleFlags() {
        // Every cached sample is reported as a key frame, whatever its flag was in the source.
        return MediaCodec.BUFFER_FLAG_KEY_FRAME;
    }

    @Override
    public void seekTo(long desired, int i) {

        try {
            reader.seekTo(desired);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a separate session on the same cache, so setDataSource must have succeeded first.
     */
    public CacheReader.Session openReader(Context context) throws FileNotFoundException {
        return cache.openSession(context);
    }
}
