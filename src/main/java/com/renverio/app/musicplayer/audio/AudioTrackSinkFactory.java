/*
 * Turns a decoded stream's channel count and sample rate into a streaming 16-bit AudioTrack,
 * wrapped as an AudioSink. The sink's constructor sizes the track, attaches the equalizer and
 * starts playback. The write methods loop until all bytes are queued. Speed and pitch are stored
 * and sent to the track together. release frees the equalizer and the track, then nulls the track
 * so every later call does nothing.
 */
package com.renverio.app.musicplayer.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;

import com.renverio.app.musicplayer.equalizer.EqualizerManager;

import java.nio.ByteBuffer;

/**
 * Creates AudioTrack sinks on STREAM_MUSIC, with the stored equalizer attached to each track's
 * session.
 */
public class AudioTrackSinkFactory implements SinkFactory {

    @Override
    public AudioSink createSink(Context context, int channelCount, int sampleRate) {
        // Only the application context is kept, so a sink never holds on to an activity.
        return new AudioTrackSink(context.getApplicationContext(), channelCount, sampleRate);
    }

    /**
     * Counts other than 1, 4, 6 and 8, such as 3 or 5, fall back to the stereo mask.
     */
    private static int channelMask(int channelCount) {
        switch (channelCount) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 8:
                return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
            case 2:
            default:
                return AudioFormat.CHANNEL_OUT_STEREO;
        }
    }

    private static class AudioTrackSink implements AudioSink {
        private final Context context;
        private AudioTrack track;
        private float speed = 1f;
        private float pitch = 1f;

        AudioTrackSink(Context context, int channelCount, int sampleRate) {
            this.context = context;
            int channelConfig = channelMask(channelCount);
            // Example: a 44100 Hz stereo track whose reported minimum is 14144 bytes gets 56576
            // bytes. If the call returns zero or an error code, it gets 44100 * 2 = 88200 bytes
            // instead, which is half a second at 4 bytes per stereo frame.
            int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // Room for a few decoder buffers; without a size from the device, half a second of
            // 16-bit PCM.
            int bufferSize = minSize > 0 ? minSize * 4 : sampleRate * channelCount;
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

            // The equalizer is optional: playback goes on without it when the device has none.
            try {
                EqualizerManager.getInstance(context).enableEqualizer(track.getAudioSessionId());
            } catch (RuntimeException e) {
                Log.w("acme_media", "equalizer not available", e);
            }

            // In stream mode the started track plays whatever is written to it from now on.
            track.play();
        }

        @Override
        public void writeBuffer(ByteBuffer buffer, int size) {
            int remaining = size;
            while (track != null && remaining > 0) {
                // A ByteBuffer write advances the buffer's position by the bytes written, so each
                // pass continues where the last one stopped. A result of 0 or less ends the loop,
                // and the unwritten rest is dropped.
                int written = track.write(buffer, remaining, AudioTrack.WRITE_BLOCKING);
                if (written <= 0) {
                    break;
                }
                remaining -= written;
            }
        }

        @Override
        public void writeBytes(byte[] data, int length) {
            int offset = 0;
            while (track != null && offset < length) {
                // offset counts the bytes queued so far. Example: 4096 bytes accepted as 3000 and
                // then 1096 end the loop with offset 4096.
                int written = track.write(data, offset, length - offset);
                if (written <= 0) {
                    break;
                }
                offset += written;
            }
        }

        @Override
        public void setSpeed(float speed) {
            // Both values are kept, so changing one resends the other unchanged.
            this.speed = speed;
            applyParams();
        }

        @Override
        public void setPitch(float pitch) {
            this.pitch = pitch;
            applyParams();
        }

        /**
         * Speed and pitch are set together, each independent of the other (API 23 and later).
         */
        private void applyParams() {
            // Below API 23 PlaybackParams does not exist, so the values are only stored and have
            // no audible effect.
            if (track == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            try {
                // Out-of-range values or a track in the wrong state throw here. They are logged,
                // and the track keeps its previous params.
                track.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(pitch));
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.w("acme_media", "playback params not applied", e);
            }
        }

        @Override
        public void flush() {
            if (track != null) {
                // AudioTrack only drops queued data while paused or stopped.
                track.pause();
                track.flush();
                track.play();
            }
        }

        @Override
        public void release() {
            if (track != null) {
                // The equalizer tied to this track's session is released before the track itself.
                EqualizerManager.getInstance(context).release();
                track.release();
                // A null track turns every later write, parameter and flush call into a no-op.
                track = null;
            }
        }
    }
}
