/*
 * Decodes one audio track on its own thread. run() opens the source, picks the first audio track,
 * builds a sink and a MediaCodec decoder, then loops feeding compressed samples in and writing PCM
 * to the sink. Another thread steers it through the shared DecodeState flags for stop, pause and
 * seek. The DecodeRequest supplies the speed and optional segment bounds that output is trimmed
 * against. Listener callbacks reach the main thread as DecoderHandler messages, except onPrepare,
 * which is posted there and awaited. At the end of the stream or segment the loop waits the
 * listener's pause delay and, with a segment enabled, seeks back to its start; only stopRequested
 * ends the loop.
 */
package com.renverio.app.musicplayer.playback2;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renverio.app.musicplayer.audio.AudioSink;
import com.renverio.app.musicplayer.audio.MediaSource;
import com.renverio.app.musicplayer.audio.SinkFactory;
import com.renverio.app.musicplayer.playback.PlaybackManager;
import com.renverio.app.musicplayer.playback.PlaybackSettings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class AudioDecoder implements Runnable {

	private final DecodeRequest request;
	private MediaSource extractor;
	private AudioSink sink = null;
	private SinkFactory sinkFactory;
	private MediaCodec codec;
	private DecoderListener listener;
	private MediaFormat format;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private DecoderHandler messageHandler;
	private Context context;
	/**
	 * Shared with the controlling thread; the loop reads its flags each pass and nulls this
	 * reference once stopped.
	 */
	private DecodeState state;
	private final PlaybackSettings settings;

	/**
	 * Last speed and pitch pushed to the sink, compared each pass so setSpeed and setPitch run
	 * only when the value changes.
	 */
	private float speed = 1;
	private float pitch = 1;

	public AudioDecoder(Context context, MediaSource extractor, DecodeRequest request, DecodeState state, SinkFactory sinkFactory, DecoderListener listener) {
		this.request = request;
		this.extractor = extractor;
		this.sinkFactory = sinkFactory;
		this.context = context;
		this.messageHandler = new DecoderHandler(context, request, listener);
		this.listener = listener;

		this.state = state;
		// A new decode always reports position 0 until the first output buffer arrives.
		state.positionUs = 0;

		this.settings = PlaybackManager.getInstance(context).getSettings();
	}

	private AudioSink createSink(int channelCount, int sampleRate) {
		return sinkFactory.createSink(context, channelCount, sampleRate);
	}

	private MediaCodec createDecoder(MediaFormat format) throws IOException {
		MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));

		codec.configure(format, null, null, 0);
		codec.start();

		return codec;
	}

	/**
	 * Polls every 10 ms for getPauseDelay() seconds, for example 2 s as 200 polls, and returns
	 * without restarting if a pause, stop or seek arrives meanwhile. A delay of 0 goes straight to
	 * prepareStart.
	 */
	private void waitBeforeStop() {
		long delay = getPauseDelay() * 1000L;
		if (delay != 0) {
			long start = System.currentTimeMillis();
			while (true) {
				if (System.currentTimeMillis() - start < delay) {
					sleep(10);
					if (state.paused || state.stopRequested || state.seekUs != -1) {
						// interrupted by pause, stop or seek: do not prepare a restart
						return;
					}
				} else {
					break;
				}
			}
		}

		prepareStart();
	}

	private void notifyPrepare(CountDownLatch signal) {
		if (listener != null) {
			listener.onPrepare(request);
		}

		signal.countDown();
	}

	/**
	 * Blocks the decoder thread on the latch until onPrepare has run on the main thread. If the
	 * wait is interrupted, it goes on without that guarantee.
	 */
	private void prepareStart() {
		final CountDownLatch signal = new CountDownLatch(1);
		mainHandler.post(
			new Runnable() {
				@Override
				public void run() {
					notifyPrepare(signal);
				}
			}
		);
		try {
			signal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// With an enabled segment, a restart seeks to its start, or to 0 when no start is set.
		// Without one, no seek is queued.
		if (request.hasSegment && request.segment.enabled) {
			if (request.segment.startUs != -1) {
				state.seekUs = request.segment.startUs;
			} else {
				state.seekUs = 0;
			}
		}
	}

	/**
	 * Any failure, including a missing duration string that makes parseLong throw, is caught and
	 * returns false, which run() turns into an error message. It also returns false when no track
	 * has an audio MIME type.
	 */
	private boolean startDecoding() {
		try {
			extractor.setDataSource(context, request.getUri());

			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				this.format = format;
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime != null && mime.startsWith("audio/")) {
					extractor.selectTrack(i);

					long duration;
					if (format.containsKey(MediaFormat.KEY_DURATION)) {
						duration = format.getLong(MediaFormat.KEY_DURATION);
					} else {
						MediaMetadataRetriever meta = new MediaMetadataRetriever();
						try {
							meta.setDataSource(context, request.getUri());
							String str = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
							// The retriever reports milliseconds; the request holds microseconds.
							duration = Long.parseLong(str) * 1000;
						} finally {
							meta.release();
						}
					}

					request.durationUs = duration;

					final int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					final int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

					this.sink = createSink(channelCount, sampleRate);
					this.codec = createDecoder(format);

					postMessage(DecoderHandler.MESSAGE_LISTENER_PREPARE);

					return true;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return false;
	}

	private void postMessage(int what) {
		Message m = messageHandler.obtainMessage();
		m.what = what;
		messageHandler.sendMessage(m);
	}

	private void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a positive value only when trimStart is at least size: the number of bytes still to
	 * trim from later buffers. A call with size 4096 and trimStart 1000 writes the last 3096
	 * bytes. If both trims together exceed size, nothing is written.
	 */
	private long writePcm(ByteBuffer buf, int size, int trimStart, int trimEnd) {
		// align both trims to whole 4-byte frames
		trimEnd = (trimEnd / 4) * 4;
		trimStart = (trimStart / 4) * 4;

		if (trimStart != 0 || trimEnd != 0) {
			if (trimStart >= size) {
				return trimStart - size;
			} else {
				if (trimStart + trimEnd > size) {
					return 0;
				}
			}

			if (trimStart > 0) {
				// skip the leading trimStart bytes
				byte[] skipped = new byte[trimStart];
				buf.get(skipped, 0, trimStart);
			}

			// write portion of bytes
			int n = size - trimStart - trimEnd;
			if (n > 0) {
				byte[] temp = new byte[n];
				buf.get(temp, 0, n);
				sink.writeBytes(temp, n);
			}
		} else {
			sink.writeBuffer(buf, size);
		}

		return 0;
	}

	protected int getPauseDelay() {
		if (listener == null) {
			return 0;
		}
		return listener.getPauseDelay();
	}

	@Override
	public void run() {
		// On a failed start the extractor and any sink already created are released, then an
		// error is posted.
		if (!startDecoding()) {
			extractor.release();
			if (sink != null) {
				sink.release();
				sink = null;
			}
			postMessage(DecoderHandler.MESSAGE_LISTENER_ERROR);

			this.context = null;

			return;
		}

		if (request.hasSegment && request.segment.enabled) {
			state.seekUs = request.segment.startUs;
		}

		// Output PCM is taken to be 16-bit, 2 bytes per sample, so every byte and time conversion
		// below depends on that.
		PcmTimeConverter converter = new PcmTimeConverter(
			format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
			format.getInteger(MediaFormat.KEY_SAMPLE_RATE), 2
		);

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		boolean sawInputEos = false;
		long stopAt = -1;
		long resumeAt = -1;
		int writeCount = 0;
		while (true) {
			// Releases the codec, extractor and sink, posts completion, and drops references so
			// the finished decoder holds no context or listener.
			if (state.stopRequested) {
				codec.stop();
				codec.release();
				extractor.release();
				if (sink != null) {
					sink.flush();
					sink.release();
					sink = null;
				}
				postMessage(DecoderHandler.MESSAGE_LISTENER_COMPLETE);

				this.context = null;
				this.sinkFactory = null;
				this.listener = null;
				this.mainHandler = null;
				this.state = null;

				break;
			}

			// While paused nothing is fed or drained; the loop just sleeps and rechecks.
			if (state.paused) {
				sleep(10);
				continue;
			}

			// update speed
			if (request.speed != speed) {
				speed = request.speed;
				sink.setSpeed(speed);
			}

			// update pitch
			if (settings.getPitch() != pitch) {
				pitch = settings.getPitch();
				sink.setPitch(pitch);
			}

			// Flushing the codec before the extractor seek discards buffers decoded from the old
			// position. The extractor lands on a sync sample at or before the target, so stopAt
			// remembers the exact target for output trimming.
			if (state.seekUs != -1 || resumeAt != -1) {
				if (state.seekUs != -1) {
					codec.flush();
					extractor.seekTo(state.seekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

					stopAt = state.seekUs;
					state.seekUs = -1;
					sawInputEos = false;
					writeCount = 0;
				} else {
					codec.flush();
					extractor.seekTo(resumeAt, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

					resumeAt = -1;
					sawInputEos = false;
				}
			}

			if (!sawInputEos) {
				// A zero timeout keeps the loop non-blocking, so control flags are rechecked on
				// every pass even when no buffer is free.
				int index = codec.dequeueInputBuffer(0);
				if (index >= 0) {
					ByteBuffer inputBuffer = codec.getInputBuffer(index);
					long sampleTime = extractor.getSampleTime();

					int size = extractor.readSampleData(inputBuffer, 0);
					// A negative size means the extractor has no more samples, so an empty
					// end-of-stream buffer is queued and input stops until the next seek.
					if (size < 0) {
						codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						sawInputEos = true;
					} else {
						boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
						codec.queueInputBuffer(index, 0, size, sampleTime, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
						extractor.advance();
					}
				}
			}

			int index = codec.dequeueOutputBuffer(info, 0);
			if (index >= 0) {
				// end of stream reached
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					if (info.size > 0) {
						sink.writeBuffer(codec.getOutputBuffer(index), info.size);
					}
					codec.releaseOutputBuffer(index, false);

					state.positionUs = info.presentationTimeUs;

					postMessage(DecoderHandler.MESSAGE_LISTENER_PROGRESS);

					waitBeforeStop();

					continue;
				}

				ByteBuffer buf = codec.getOutputBuffer(index);

				// With 44100 Hz stereo, a 4096-byte buffer covers 4096 × 1000000 / 176400 = 23219
				// µs past its presentation time.
				long endUs = info.presentationTimeUs + converter.bytesToUs(info.size);

				if (stopAt != -1 || request.segment.endUs != -1) {
					// skip buffers that end before the seek target
					if (stopAt != -1) {
						// Buffers wholly before the seek target are dropped unplayed.
						if (endUs < stopAt) {
							codec.releaseOutputBuffer(index, false);
							continue;
						} else if (stopAt < info.presentationTimeUs && ((writeCount - 1) ^ (stopAt - 2)) >= 0) {
							// may schedule another seek to resumeAt before writing anything
							resumeAt = (stopAt - 2) ^ writeCount;

							writeCount++;
							if (resumeAt >= 0) {
								codec.releaseOutputBuffer(index, false);
								continue;
							} else {
								resumeAt = -1;
							}
						}
					}

					// first buffer past the seek target: trim the bytes before it
					long pcmStart = 0;
					if (stopAt != -1) {
						// Trims the lead-in of the buffer holding the target. With a target of
						// 1000000 µs and a buffer at 990000 µs, start is 10000 µs, or 1764 bytes
						// at 44100 Hz stereo. Clearing stopAt limits trimming to this first
						// buffer.
						long start = stopAt - info.presentationTimeUs;
						if (start > 0) {
							pcmStart = converter.usToBytes(start);
						}
						stopAt = -1;
					}

					state.positionUs = info.presentationTimeUs;

					postMessage(DecoderHandler.MESSAGE_LISTENER_PROGRESS);

					// stop at the segment end
					if (request.segment.enabled && request.segment.endUs != -1) {
						// Segment end at or before this buffer's start drops it whole. An end
						// inside the buffer drops its tail instead, 10000 µs past the end being
						// 1764 bytes. Either way the segment is treated as finished.
						if (request.segment.endUs <= info.presentationTimeUs) {
							codec.releaseOutputBuffer(index, false);

							waitBeforeStop();

							continue;
						} else if (request.segment.endUs < endUs) {
							long offset = endUs - request.segment.endUs;
							int pcmEnd = (int) converter.usToBytes(offset);
							writePcm(buf, info.size, (int) pcmStart, pcmEnd);
							codec.releaseOutputBuffer(index, false);

							waitBeforeStop();

							continue;
						}
					}

					writePcm(buf, info.size, (int) pcmStart, 0);
				} else {
					// No seek target and no segment end: the whole buffer goes to the sink
					// unchanged.
					state.positionUs = info.presentationTimeUs;

					postMessage(DecoderHandler.MESSAGE_LISTENER_PROGRESS);

					sink.writeBuffer(buf, info.size);
				}

				codec.releaseOutputBuffer(index, false);
			}
		}
	}

	/**
	 * Bound to the main looper, so every listener call it makes runs on the UI thread, in the
	 * order the decoder posted them.
	 */
	private static class DecoderHandler extends Handler {
		private static final int MESSAGE_LISTENER_PREPARE = 0;
		private static final int MESSAGE_LISTENER_TIME_UPDATE = 2;
		private static final int MESSAGE_LISTENER_PROGRESS = 3;
		private static final int MESSAGE_LISTENER_COMPLETE = 4;
		private static final int MESSAGE_LISTENER_ERROR = 5;

		private final DecodeRequest request;
		private final DecoderListener listener;
		private Context context;

		public DecoderHandler(Context context, DecodeRequest request, DecoderListener listener) {
			super(Looper.getMainLooper());

			this.request = request;
			this.context = context;
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_LISTENER_PREPARE:
					// no listener call for this message
					break;
				case MESSAGE_LISTENER_TIME_UPDATE:
					listener.onProgress(request, true);
					break;
				case MESSAGE_LISTENER_PROGRESS:
					listener.onProgress(request, false);
					break;
				case MESSAGE_LISTENER_COMPLETE:
					listener.onComplete(context, request);
					break;
				case MESSAGE_LISTENER_ERROR:
					listener.onError(request);
					break;
			}
		}
	}

	/**
	 * Fields are volatile because the controlling thread writes them while the decoder thread
	 * polls them.
	 */
	public static class DecodeState {
		public volatile boolean stopRequested = false;
		public volatile boolean paused = false;

		/**
		 * Seeking sets this parameter, and the decoding loop resets it to -1 if performed
		 */
		public volatile long seekUs = -1;

		/**
		 * Presentation time in microseconds of the most recently decoded output buffer
		 */
		public volatile long positionUs;
	}

	/**
	 * copyTo gives the target its own SegmentBounds copy, so later edits to one request's bounds
	 * do not reach the other.
	 */
	public static class DecodeRequest {
		public boolean hasSegment = false;
		public SegmentBounds segment = new SegmentBounds();
		public long durationUs;
		public Uri uri;
		public float speed = 1f;

		public void copyTo(DecodeRequest another) {
			another.durationUs = durationUs;
			another.segment = segment.copy();
			another.hasSegment = hasSegment;
			another.uri = uri;
			another.speed = speed;
		}

		public Uri getUri() {
			return uri;
		}
	}

	public static class SegmentBounds {
		/**
		 * -1 means unset: no start seek and no end cut.
		 */
		public long startUs = -1;
		public long endUs = -1;
		public boolean enabled = true;

		public SegmentBounds copy() {
			SegmentBounds another = new SegmentBounds();
			another.startUs = startUs;
			another.endUs = endUs;
			another.enabled = enabled;
			return another;
		}
	}

	public interface DecoderListener {
		void onPrepare(DecodeRequest request);
		void onProgress(DecodeRequest request, boolean updateTime);
		void onComplete(Context context, DecodeRequest request);
		int getPauseDelay();
		void onError(DecodeRequest request);
	}

	/**
	 * usToBytes rounds down to whole frames of channels × bytesPerSample bytes, so trims never
	 * split a sample. bytesToUs truncates toward zero.
	 */
	private static class PcmTimeConverter {
		private static long MICROS_PER_SECOND = 1000000;

		private int channels;
		private int sampleRate;
		private int bytesPerSample;

		public PcmTimeConverter(int channels, int sampleRate, int bytesPerSample) {
			this.channels = channels;
			this.sampleRate = sampleRate;
			this.bytesPerSample = bytesPerSample;
		}

		public long usToBytes(long delta) {
			long totalBytes = (long) ((sampleRate * bytesPerSample) * channels * delta / MICROS_PER_SECOND);
			return ((totalBytes / (bytesPerSample * channels)) * (bytesPerSample * channels));
		}

		public long bytesToUs(long bytes) {
			return bytes * MICROS_PER_SECOND / (sampleRate * bytesPerSample * channels);
		}
	}
}
