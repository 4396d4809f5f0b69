/*
 * Holds audio focus for music playback and watches for audio becoming noisy, such as unplugged
 * headphones, turning both into pause and resume calls on one callback. requestFocus asks for
 * focus and registers the noisy receiver; abandonFocus undoes both. A focus gain resumes, a full
 * or transient loss pauses, and ducking changes are ignored. The noisy receiver only ever pauses.
 */
package com.renverio.app.musicplayer.playback2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class AudioFocusController {

    // Handle losing audio focus due to an incoming call, alarm etc.
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (callback != null) {
                        callback.onResume();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (callback != null) {
                        callback.onPause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (callback != null) {
                        callback.onPause();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // Indicates whether a BroadcastReceive is registered for ACTION_AUDIO_BECOMING_NOISY
    private boolean noisyRegistered = false;
    // Handle stopping audio in case of unplugged headphones, etc
    private NoisyReceiver noisyReceiver = new NoisyReceiver();

    private final Context context;
    private final AudioFocusCallback callback;

    public interface AudioFocusCallback {
        void onResume();
        void onPause();
    }

    public AudioFocusController(Context context, AudioFocusCallback callback) {
        // The application context is kept so registering the receiver does not tie it to a
        // shorter-lived component.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /** Listen for ACTION_AUDIO_BECOMING_NOISY. */
    private void registerNoisyReceiver() {
        // The flag stops a second registration of the same receiver when focus is requested again.
        if (!noisyRegistered) {
            context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        noisyRegistered = true;
    }

    private void unregisterNoisyReceiver() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // it is skipped unless the flag is set.
        if (noisyRegistered) {
            context.unregisterReceiver(noisyReceiver);
        }
        noisyRegistered = false;
    }

    public void abandonFocus() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && focusListener != null) {
            am.abandonAudioFocus(focusListener);
        }
        unregisterNoisyReceiver();
    }

    /**
     * Request audio focus.
     * When we don't have focus, pause.
     * Also, register a receiver for ACTION_AUDIO_BECOMING_NOISY.
     */
    public void requestFocus() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // register noisy receiver
        registerNoisyReceiver();
    }

    /** Pause the player when the receiver received ACTION_AUDIO_BECOMING_NOISY. */
    private class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // pause
                if (callback != null) {
                    callback.onPause();
                }
            }
        }
    }
}
