/*
 * Builds a WaveFormData for an audio URI on a background thread and reports progress and the
 * result to the main thread. loadAsync starts a thread that picks the first audio track. A cache
 * file is reused when its duration, channel count and sample rate match; otherwise decoding is
 * split across one SegmentDecoder thread per processor core, each feeding its own
 * AmplitudeCollector. A latch waits for every thread, then the collectors' lists are merged into
 * one array by first timestamp, written to the cache and posted to the listener. Progress from all
 * collectors is combined under a lock on the loader instance.
 */
package com.renverio.app.musicplayer.v2.repeatedit;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renverio.app.musicplayer.audio.MemoryExtractor;
import com.renverio.app.musicplayer.audio.cache.CacheReader;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.ProgressBroadcasts;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class WaveFormLoader {
    /**
     * Set by loadAsync and cleared, together with handler, after a successful delivery, so one
     * loader instance serves one load.
     */
    private LoadListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * accumulatedProgress is the sum of each collector's latest percent, and lastProgress is the
     * last overall value broadcast; both change only under the loader's lock.
     */
    private long accumulatedProgress = 0;
    private long lastProgress = 0;

    /**
     * File layout: a long duration, then ints for channel count, sample rate and value count,
     * followed by that many floats, all through DataOutputStream.
     */
    private static class WaveCache {
        private WaveFormData data;
        long sourceDurationUs;
        int channelCount, sampleRate;

        private WaveCache() {
            data = new WaveFormData();
        }

        /**
         * The name comes from the URI's hashCode; the metadata comparison in loadWaveform decides
         * whether the contents are reused.
         */
        private static File cacheFileFor(Context context, Uri uri) {
            return AppUtils.getCacheFile(context, "/wave_data", uri.hashCode() + ".wfm");
        }

        /**
         * Keeps at most 50 entries by deleting the oldest by modification time. Example: 53 files
         * leave 3 to delete, the first 3 after sorting oldest first. Only regular files are sorted
         * and deleted.
         */
        private static void pruneCache(Context context) {
            final int MAX_CACHE_FILES = 50;

            File dir = new File(context.getCacheDir() + "/wave_data");
            if (!dir.exists()) return;

            File[] files = dir.listFiles();
            if (files == null || files.length <= MAX_CACHE_FILES) return;

            List<File> fileList = new ArrayList<>();
            for (File file : files) {
                if (file.isFile()) {
                    fileList.add(file);
                }
            }

            // 오래된 순(오름차순) 정렬
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    long l1 = o1.lastModified();
                    long l2 = o2.lastModified();
                    if (l1 > l2) {
                        return 1;
                    } else if (l1 < l2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            int filesToDelete = fileList.size() - MAX_CACHE_FILES;
            if (filesToDelete > 0) {
                for (int i = 0; i < filesToDelete; i++) {
                    File file = fileList.get(i);
                    file.delete();
                }
            }
        }

        /**
         * Any IOException, including EOFException from a truncated file, makes this return null,
         * so the caller falls back to decoding. The result holds only raw samples; its zoom is
         * applied later by finishFromCache.
         */
        private static WaveCache readCache(File file) {
            try {
                WaveCache cached = new WaveCache();
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                    cached.sourceDurationUs = in.readLong();
                    cached.channelCount = in.readInt();
                    cached.sampleRate = in.readInt();

                    int len = in.readInt();
                    List<Float> list = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        list.add(in.readFloat());
                    }

                    float[] floats = new float[list.size()];
                    int i = 0;

                    for (float f : list) {
                        floats[i++] = f;
                    }

                    cached.data.setSamples(floats);
                    return cached;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Writes the view for the current zoom level; the freshly built data has not had setZoom
         * called yet, so its default _1X level makes this the full raw array.
         */
        private static void writeCache(File file, WaveFormData data, long sourceDurationUs, int channelCount, int sampleRate) throws IOException {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
                int len = data.getScaledCount();
                out.writeLong(sourceDurationUs);
                out.writeInt(channelCount);
                out.writeInt(sampleRate);
                out.writeInt(len);

                for (int i = 0; i < len; i++) {
                    float sample = data.getSample(i);
                    out.writeFloat(sample);
                }
            }
        }
    }

    /**
     * Runs on the worker thread. Progress dialog start and stop, and the result, are posted
     * through handler to the main looper.
     */
    private void loadWaveform(Context activity, Uri uri) throws IOException {
        WaveFormData data = new WaveFormData();
        handler.post(() -> {
            ProgressBroadcasts.sendStartProgressDialog(activity);
        });

        //여기서부터 코어수대로 추출
        final int coreCount = Runtime.getRuntime().availableProcessors();
        Log.d("musicplayer_media", "Core Count:" + coreCount);
        final CountDownLatch countDownLatch;
        MemoryExtractor memoryExtractor = findAudioTrack(activity, uri);
        if (memoryExtractor == null) {
            throw new IOException();
        }
        MediaFormat audioFormat = memoryExtractor.getTrackFormat(1);
        long sourceDurationUs = audioFormat.getLong(MediaFormat.KEY_DURATION);
        int channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // Pruning runs before the lookup, so the cache is trimmed on every load, including loads
        // served from the cache.
        WaveCache.pruneCache(activity);
        File cacheFile = WaveCache.cacheFileFor(activity, uri);
        if (cacheFile.exists()) {
            // try to use cache
            WaveCache cache = WaveCache.readCache(cacheFile);
            // The cached data is used only if all three format values match the current file;
            // otherwise it is decoded again and the file is overwritten.
            if (cache != null &&
                    sourceDurationUs == cache.sourceDurationUs &&
                    channelCount == cache.channelCount &&
                    sampleRate == cache.sampleRate) {
                handler.post(() -> {
                    ProgressBroadcasts.sendStopProgressDialog(activity);
                });
                // Both posts go to the same looper in order, so the dialog closes before the
                // listener is called.
                handler.post(() -> finishFromCache(cache, sourceDurationUs));
                memoryExtractor.release();
                return;
            }
        }

        // Example: 44,100 Hz stereo gives 44,100 * 2 / 100 = 882 interleaved 16-bit values per
        // point.
        final int samplePerDataPoint = sampleRate * channelCount / 100;    // 0.01초 = 10 msec 단위
        // Each collector gets its own reader session from openReader, so the decoder threads read
        // the source independently.
        AmplitudeCollector[] collector = new AmplitudeCollector[coreCount];
        countDownLatch = new CountDownLatch(coreCount);
        for (int i = 0; i < coreCount; ++i) {
            collector[i] = new AmplitudeCollector(activity, samplePerDataPoint, coreCount);
            startSegment(activity, memoryExtractor, memoryExtractor.openReader(activity), countDownLatch, i, coreCount, collector[i]);
        }

        try {
            // Blocks this worker until every decoder thread has counted down; if interrupted, it
            // goes on with whatever has been collected.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        float[] samples = null;
        int targetSize = 0;
        if (coreCount > 0) {
            // Total length comes from the last segment: its first value index plus its amplitude
            // count times samplePerDataPoint, divided and rounded up. Example: first timestamp 10
            // s at 44,100 Hz stereo gives 882,000, and 250 amplitudes add 220,500, so lastIndex is
            // 1,102,500 and targetSize is 1,250.
            AmplitudeCollector lastCollector = collector[coreCount - 1];
            long lastIndex = timeToSampleCount(lastCollector.getFirstTimeUs(), sampleRate, channelCount) + lastCollector.getAmplitudes().size() * samplePerDataPoint;
            targetSize = (int) (lastIndex / samplePerDataPoint + ((lastIndex % samplePerDataPoint) != 0 ? 1 : 0));
            samples = new float[targetSize];
        }

        for (int i = 0; i < coreCount; ++i) {
            AmplitudeCollector amplitudeCollector = collector[i];
            // Each collector's amplitudes start at the index its first decoded timestamp maps to.
            // Collectors are written in segment order, so a later segment overwrites any overlap,
            // and values past targetSize are skipped.
            long firstIndex = timeToSampleCount(amplitudeCollector.getFirstTimeUs(), sampleRate, channelCount);
            int dataWriteIndex = (int) (firstIndex / samplePerDataPoint);
            for (Float amplitude : amplitudeCollector.getAmplitudes()) {
                if (samples != null && dataWriteIndex < targetSize) {
                    samples[dataWriteIndex++] = amplitude;
                }
            }
        }

        data.setSamples(samples);

        try {
            // A failed cache write is only logged; the decoded data is still delivered.
            WaveCache.writeCache(cacheFile, data, sourceDurationUs, channelCount, sampleRate);
        } catch (IOException e) {
            e.printStackTrace();
        }

        handler.post(() -> {
            ProgressBroadcasts.sendStopProgressDialog(activity);
        });

        handler.post(() -> finishWithData(data, sourceDurationUs));

        memoryExtractor.release();
    }

    /**
     * Runs on the main thread. Setting _1X builds the zoomed view before the listener sees the
     * data; if no listener is set, nothing is delivered and handler is kept.
     */
    private void finishFromCache(WaveCache cache, long sourceDurationUs) {
        cache.data.setZoom(WaveFormData.ZoomLevel._1X);
        if (listener != null) {
            cache.data.setDurationUs(sourceDurationUs);
            listener.onLoaded(true, cache.data);
            listener = null;
            handler = null;
        }
    }

    /**
     * Same delivery as finishFromCache, for freshly decoded data.
     */
    private void finishWithData(WaveFormData data, long sourceDurationUs) {
        data.setZoom(WaveFormData.ZoomLevel._1X);
        if (listener != null) {
            data.setDurationUs(sourceDurationUs);
            listener.onLoaded(true, data);
            listener = null;
            handler = null;
        }
    }

    /**
     * Selects the first track whose MIME starts with audio/. If there is none, the extractor is
     * released and null is returned, which loadWaveform turns into an IOException.
     */
    private MemoryExtractor findAudioTrack(Context context, Uri uri) throws IOException {
        MemoryExtractor memoryExtractor = new MemoryExtractor();
        memoryExtractor.setDataSource(context, uri);
        for (int i = 0; i < memoryExtractor.getTrackCount(); ++i) {
            MediaFormat format = memoryExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                memoryExtractor.selectTrack(i);
                return memoryExtractor;
            }
        }

        memoryExtractor.release();
        return null;
    }

    public interface LoadListener {
        void onLoaded(boolean result, WaveFormData data);
    }

    /**
     * On failure, the dialog close and onLoaded(false) are both posted to the main thread.
     */
    private void loadWaveformSafely(Context context, Uri uri) {
        // Only IOException is handled here; any other exception ends the thread without closing
        // the dialog or notifying the listener.
        try {
            loadWaveform(context, uri);
        } catch (IOException e) {
            handler.post(() -> {
                ProgressBroadcasts.sendStopProgressDialog(context);
            });
            e.printStackTrace();
            handler.post(() -> listener.onLoaded(false, null));
        }
    }

    /**
     * The countdown runs after run() returns, so the latch opens only when this segment's decoding
     * and cleanup have finished.
     */
    private void startSegment(Context context, MemoryExtractor memoryExtractor, CacheReader.Session session, final CountDownLatch countDownLatch, int segmentIndex, int segmentCount, AmplitudeCollector sink) {
        Runnable segmentDecoder = new SegmentDecoder(
                context,
                memoryExtractor.getTrackFormat(0),
                session,
                segmentIndex,
                segmentCount,
                sink);

        new Thread(() -> {
            segmentDecoder.run();
            countDownLatch.countDown();
        }).start();
    }

    /**
     * Counts the interleaved values that come before timeUs. Example: 10 s at 44,100 Hz stereo
     * gives 882,000.
     */
    private static long timeToSampleCount(long timeUs, int sampleRate, int channelCount) {
        return timeUs * sampleRate * channelCount / 1000000;
    }

    /**
     * Reads the decoded bytes as little-endian 16-bit PCM; an odd trailing byte is ignored.
     */
    private static short[] toShortSamples(byte[] samplesBuffer, int samplesSize) {
        short[] samples = new short[samplesSize / 2];
        ByteBuffer.wrap(samplesBuffer)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .get(samples, 0, samples.length);

        return samples;
    }

    /**
     * One per segment, called only on that segment's decoder thread. Its amplitude list is read by
     * the loader only after the latch opens.
     */
    private class AmplitudeCollector implements SegmentDecoder.SampleSink {
        private final Context context;
        private final int threadCount;
        private long lastPercent = 0;
        List<Float> amplitudes = new ArrayList<>();
        /**
         * Starts at Long.MAX_VALUE so the first timestamp always replaces it; the loader uses it
         * to place this segment's amplitudes.
         */
        private long firstTimeUs = Long.MAX_VALUE;
        /**
         * startOffset counts the values in the current point, and acc builds that point's mean
         * absolute value.
         */
        private int samplePerDataPoint, startOffset = 0;
        private float acc = 0;

        public AmplitudeCollector(Context context, int samplePerDataPoint, int threadCount) {
            this.context = context;
            this.samplePerDataPoint = samplePerDataPoint;
            this.threadCount = threadCount;
        }

        private void addAmplitude(float amplitude) {
            amplitudes.add(amplitude);
        }

        /**
         * percent is this segment's own progress. Example: start 0, end 10,000,000 and timestamp
         * 2,500,000 give 25. Its previous share is swapped for the new one in the shared sum,
         * which is then averaged over the threads: four threads at 25, 50, 75 and 100 give 250 / 4
         * = 62. A broadcast is sent only when that value changes.
         */
        private void updateProgress(long presentationTimeUs,  long startUs, long endUs) {
            long percent = (presentationTimeUs-startUs) * 100 / (endUs-startUs);
            synchronized (WaveFormLoader.this) {
                accumulatedProgress = accumulatedProgress - lastPercent + percent;
                long progress = accumulatedProgress/threadCount;
                if (progress > 100) progress = 100;
                if (lastProgress != progress) {
                    lastProgress = progress;

                    ProgressBroadcasts.sendSetProgress(context, (int) lastProgress );
                }
            }


            // lastPercent is read and written only by this collector's thread.
            lastPercent = percent;
        }

        @Override
        public void onSample(int segmentIndex, ByteBuffer buffer, int size, long presentationTimeUs, long startUs, long endUs) {
            if (presentationTimeUs < firstTimeUs) {
                firstTimeUs = presentationTimeUs;
            }

            // Copied out because the decoder takes the buffer back after onSample returns.
            byte[] samplesBuffer = new byte[size];
            buffer.get(samplesBuffer, 0, size);

            updateProgress(presentationTimeUs, startUs, endUs);

            // Each absolute value is divided by samplePerDataPoint as it is added, so a full point
            // equals the mean. A point is stored when the next value arrives.
            for (short sample : toShortSamples(samplesBuffer, size)) {
                if (startOffset >= samplePerDataPoint) {
                    addAmplitude(acc);
                    startOffset = 0;
                    acc = 0;
                }
                acc += (float) Math.abs(sample) / samplePerDataPoint;
                startOffset++;
            }
            // On the buffer stamped with the segment end time, the unfinished point is scaled to a
            // mean over the values actually seen. Example: 441 of 882 values give acc * 882 / 441.
            if (presentationTimeUs == endUs && startOffset > 0) {
                acc = acc * samplePerDataPoint / startOffset;
                addAmplitude(acc);
            }
        }

        public List<Float> getAmplitudes() {
            return amplitudes;
        }

        public long getFirstTimeUs() {
            return firstTimeUs;
        }
    }

    /**
     * The listener is stored before the worker starts; progress fields and handler belong to this
     * loader instance.
     */
    public void loadAsync(Context context, LoadListener listener, Uri uri) {
        this.listener = listener;

        new Thread(()->loadWaveformSafely(context, uri)).start();
    }
}
