/*
 * Steers AudioDecoder threads through play, pause, stop and track switches, keeping an internal
 * PlaybackState and running entry work on each change, such as taking or giving up audio focus and
 * starting or stopping the service. The machine controls a decoder only by writing seekUs, paused
 * and stopRequested on the DecodeState it handed over. The decoder answers through onPrepare,
 * onProgress, onComplete and onError. A switch is two-phase: the old decoder is told to stop, the
 * new source waits in WAIT_NEXT_ITEM_STATE, and onComplete starts it. Focus changes arrive as
 * onPause and onResume.
 */
package com.renverio.app.musicplayer.playback2;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.audio.AudioTrackSinkFactory;
import com.renverio.app.musicplayer.audio.MediaExtractorSource;
import com.renverio.app.musicplayer.audio.MemoryExtractor;
import com.renverio.app.musicplayer.playback2.AudioDecoder.DecodeRequest;
import com.renverio.app.musicplayer.playback2.AudioDecoder.DecodeState;
import com.renverio.app.musicplayer.playback2.AudioDecoder.DecoderListener;
import com.renverio.app.musicplayer.playback2.AudioDecoder.SegmentBounds;
import com.renverio.app.musicplayer.playback2.AudioFocusController.AudioFocusCallback;

public class PlaybackStateMachine implements DecoderListener, AudioFocusCallback {

    public enum MediaState {
        MEDIA_STATE_STOP,
        MEDIA_STATE_PLAY,
        MEDIA_STATE_PAUSE
    }

    /**
     * Focus-loss pauses are kept apart from user pauses, so that only the focus-loss kind is
     * undone by onResume.
     */
    private enum PlaybackState {
        STOP_STATE,
        PLAY_STATE,
        WAIT_NEXT_ITEM_STATE,
        PAUSE_STATE,
        PAUSE_BY_LOST_FOCUS_STATE
    }

    public interface PlaybackListener {
        void stopService();
        void onProgress(long positionUs, long durationUs);
        DecodeRequest nextSource();
        void startService();
        void onStateChanged(MediaState playState);
    }

    public interface QueueProvider {
        int getQueueSize();
        boolean isRepeatOne();
        boolean isStopAtEnd();
        int getRepeatLimit();
    }

    private QueueProvider listener = null;
    private PlaybackListener controller = null;

    private PlaybackState state = PlaybackState.STOP_STATE;

    private Context appContext = null;
    private AudioFocusController player;
    private DecodeRequest currentSource = null;
    /**
     * Counts onPrepare calls for the current source and is compared with the repeat limit. It is
     * reset on entering STOP or WAIT_NEXT_ITEM, on applyPosition, and when the repeats run out.
     */
    private int playCount = 0;
    /**
     * Shared with the decoder thread. preparePending replaces it rather than clearing it, so a
     * running decoder keeps its own instance.
     */
    private DecodeState playbackInfo = new DecodeState();

    public PlaybackStateMachine(Context context, PlaybackListener controller, QueueProvider listener) {
        this.appContext = context;
        this.listener = listener;
        this.controller = controller;
        player = new AudioFocusController(context, this);
    }

    /**
     * Requires currentSource to exist. It copies into that same object, which keeps the running
     * decoder's reference and the identity check in onProgress valid. It then rewinds seekUs to
     * the segment start (0 without a segment) and clears the stop and pause flags.
     */
    private void restoreSource(DecodeRequest source) {
        source.copyTo(this.currentSource);
        playbackInfo.seekUs = currentSource.hasSegment ?
                currentSource.segment.startUs : 0;
        playbackInfo.stopRequested = false;
        playbackInfo.paused = false;
    }

    /**
     * The fresh objects go to the next startPlaybackThread, while the old decoder keeps the ones
     * it was built with.
     */
    private void preparePending(DecodeRequest pending) {
        this.currentSource = new DecodeRequest();
        pending.copyTo(this.currentSource);
        playbackInfo = new DecodeState();
        playbackInfo.stopRequested = false;
        playbackInfo.paused = false;
    }

    /**
     * Runs after state is assigned, so notifyState reports the new state.
     * PAUSE_BY_LOST_FOCUS_STATE leaves focus alone, unlike PAUSE_STATE.
     */
    private void enterState(PlaybackState nextState) {
        notifyState();
        switch (nextState) {
            case PLAY_STATE:
                player.requestFocus();
                break;
            case STOP_STATE:
                playCount = 0;
                player.abandonFocus();
                controller.stopService();
                break;
            case WAIT_NEXT_ITEM_STATE:
                playCount = 0;
                break;
            case PAUSE_STATE:
                player.abandonFocus();
                break;
        }
    }

    private void exitState(PlaybackState oldState) {
        switch (oldState) {
            case PLAY_STATE:
                break;
        }
    }

    private int getRepeatLimit() {
        return listener != null ? listener.getRepeatLimit() : 0;
    }

    private boolean isRepeatOne() {
        return listener != null ? listener.isRepeatOne() : false;

    }

    private boolean isStopAtEnd() {
        return listener != null ? listener.isStopAtEnd() : false;

    }

    /**
     * Compares only the URI and hasSegment, so differing segment bounds or speed still count as
     * the same source. A null source or URI on either side gives false.
     */
    private boolean isSameSource(DecodeRequest source) {
        if (source == null || source.uri == null ||
                currentSource.uri == null || currentSource.uri.compareTo(source.uri) != 0 ||
                currentSource.hasSegment != source.hasSegment) {
            return false;
        } else {
            return true;
        }
    }

    private void notifyState() {
        controller.onStateChanged(getMediaState());
    }

    /**
     * Re-entering the current state does nothing, so focus requests and notifications are not
     * repeated.
     */
    private void changeState(PlaybackState nextState) {
        if (state != nextState) {
            exitState(state);
            state = nextState;
            enterState(state);
        }
    }

    /**
     * Segmented sources read through MemoryExtractor and whole files through MediaExtractorSource.
     * Each call starts a new thread that reports back to this object.
     */
    private void startPlaybackThread(Context context) {
        AudioDecoder audioDecoder = new AudioDecoder(context,
                this.currentSource.hasSegment ? new MemoryExtractor() : new MediaExtractorSource(),
                this.currentSource,
                this.playbackInfo,
                new AudioTrackSinkFactory(),
                this);
        new Thread(audioDecoder).start();
    }

    /**
     * Copies the bounds so that later edits by the caller do not reach the source. The call is
     * ignored in STOP_STATE and WAIT_NEXT_ITEM_STATE.
     */
    public void applyPosition(SegmentBounds segmentInfo, long progressUs) {
        switch (state) {
            case PLAY_STATE:
            case PAUSE_BY_LOST_FOCUS_STATE:
            case PAUSE_STATE:
                currentSource.segment = segmentInfo.copy();
                playbackInfo.seekUs = progressUs;
                playCount = 0;
                break;
        }
    }

    @Override
    public int getPauseDelay() {
        return listener != null ? listener.getQueueSize() : 0;
    }

    @Override
    public void onError(DecodeRequest source) {
        changeState(PlaybackState.STOP_STATE);
        Toast.makeText(appContext, appContext.getString(R.string.error_not_playable_file), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPrepare(DecodeRequest source) {
        // With a repeat limit of 3 and repeat-one off, the first two calls leave playCount at 1
        // and 2, so seekUs rewinds to the segment start (0 when startUs is -1). The third call
        // reaches 3 and moves on. A limit of 0 or 1 moves on at once, and repeat-one never does.
        playCount++;
        boolean repeatsDone = !(isRepeatOne() || playCount < getRepeatLimit());
        if (!repeatsDone) {
            playbackInfo.seekUs = source.segment.startUs != -1 ? source.segment.startUs : 0;
        } else {
            playCount = 0;
            switch (state) {
                case PAUSE_BY_LOST_FOCUS_STATE:
                case PLAY_STATE:
                case PAUSE_STATE:
                    // With stop at end the decoder is only told to stop, so onComplete then moves
                    // to STOP_STATE.
                    if (isStopAtEnd()) {
                        playbackInfo.stopRequested = true;
                        break;
                    }
                    // A next source with the same URI is rewound in the running decoder. Any other
                    // source waits for the old decoder's onComplete.
                    final DecodeRequest nextSource = controller.nextSource();
                    if (isSameSource(nextSource)) {
                        restoreSource(nextSource);
                    } else {
                        changeState(PlaybackState.WAIT_NEXT_ITEM_STATE);
                        // Must precede preparePending: after the swap, the flag would land on the
                        // fresh DecodeState instead of the one the old decoder holds.
                        playbackInfo.stopRequested = true;
                        preparePending(nextSource);
                    }
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        switch (state) {
            case PLAY_STATE:
                changeState(PlaybackState.PAUSE_BY_LOST_FOCUS_STATE);
                playbackInfo.paused = true;
                break;
        }
    }

    @Override
    public void onResume() {
        switch (state) {
            case PAUSE_BY_LOST_FOCUS_STATE:
                changeState(PlaybackState.PLAY_STATE);
                playbackInfo.paused = false;
                break;
        }
    }

    @Override
    public void onComplete(Context context, DecodeRequest source) {
        // Finishing while active ends playback. Finishing in WAIT_NEXT_ITEM_STATE means the old
        // decoder stopped, so the pending source starts on a new thread. In STOP_STATE nothing
        // happens.
        switch (state) {
            case PLAY_STATE:
            case PAUSE_BY_LOST_FOCUS_STATE:
            case PAUSE_STATE:
                changeState(PlaybackState.STOP_STATE);
                break;
            case WAIT_NEXT_ITEM_STATE:
                changeState(PlaybackState.PLAY_STATE);
                startPlaybackThread(context);
                break;
        }
    }

    @Override
    public void onProgress(DecodeRequest source, boolean initializing) {
        // Reports whose source is not the current object, as after preparePending replaces it, are
        // dropped. restoreSource keeps the object, so a rewound source still reports.
        if (this.state == PlaybackState.PLAY_STATE && source == currentSource) {
            controller.onProgress(playbackInfo.positionUs, source.durationUs);
        }
    }

    /**
     * Changes the DecodeRequest in place. This is the object handed to the decoder, unless
     * preparePending has replaced it since.
     */
    public void setSourceSpeed(float speed) {
        if (currentSource != null) {
            currentSource.speed = speed;
        }
    }

    public MediaState getMediaState() {
        switch (state) {
            case PLAY_STATE:
            // WAIT_NEXT_ITEM_STATE reports as playing because a new source is pending.
            case WAIT_NEXT_ITEM_STATE:
                return MediaState.MEDIA_STATE_PLAY;
            case PAUSE_BY_LOST_FOCUS_STATE:
            case PAUSE_STATE:
                return MediaState.MEDIA_STATE_PAUSE;
            case STOP_STATE:
                return MediaState.MEDIA_STATE_STOP;
            default:
                return MediaState.MEDIA_STATE_STOP;
        }
    }

    /**
     * Turns a focus-loss pause into a user pause, which onResume no longer undoes.
     */
    public void pausePlayback() {
        switch (state) {
            case PLAY_STATE:
            case PAUSE_BY_LOST_FOCUS_STATE:
                changeState(PlaybackState.PAUSE_STATE);
                playbackInfo.paused = true;
                break;
        }
    }

    /**
     * With the same source, playing rewinds it in the running decoder and paused also resumes it.
     * Stopped starts the service and a new decoder. WAIT_NEXT_ITEM_STATE ignores the call. A
     * different source falls through to the switch below.
     */
    public void play(DecodeRequest source) {
        Log.d("acme_media", "playerStm play:" + state.toString());
        switch (state) {
            case PLAY_STATE:
                if (isSameSource(source)) {
                    Log.d("acme_media", "isSameSource");
                    restoreSource(source);
                    playbackInfo.paused = false;
                    return;
                } else {
                    Log.d("acme_media", "not SameSource");
                }
                break;
            case PAUSE_BY_LOST_FOCUS_STATE:
            case PAUSE_STATE:
                if (isSameSource(source)) {
                    changeState(PlaybackState.PLAY_STATE);
                    restoreSource(source);
                    playbackInfo.paused = false;
                    return;
                }
                break;
            case STOP_STATE:
                // The state changes first, so focus is requested and the listener sees playing
                // before startService goes to the foreground.
                changeState(PlaybackState.PLAY_STATE);
                controller.startService();
                preparePending(source);
                startPlaybackThread(appContext);
                return;
            default:
                return;
        }
        // a different source: stop the running decoder and start the new one once it completes
        changeState(PlaybackState.WAIT_NEXT_ITEM_STATE);
        playbackInfo.stopRequested = true;
        preparePending(source);
    }

    public void release() {
        // A decoder still running stops, and its late messages find the machine stopped.
        playbackInfo.stopRequested = true;
        // Set directly rather than through changeState, so stopService and the state notification
        // do not run.
        state = PlaybackState.STOP_STATE;
        appContext = null;
        listener = null;
        controller = null;
        if (player != null) {
            player.abandonFocus();
        }
        player = null;
    }

    /**
     * Unlike play, this leaves the source and the seek target untouched.
     */
    public void resumeIfPaused() {
        switch (state) {
            case PAUSE_BY_LOST_FOCUS_STATE:
            case PAUSE_STATE:
                changeState(PlaybackState.PLAY_STATE);
                playbackInfo.paused = false;
                break;
        }
    }

    public void setStartPosition(long positionUs) {
        switch (state) {
            case PLAY_STATE:
            case PAUSE_BY_LOST_FOCUS_STATE:
            case PAUSE_STATE:
                playbackInfo.seekUs = positionUs;
                break;
        }
    }

    /**
     * Only signals the decoder; STOP_STATE follows with the decoder's onComplete. When stopped or
     * waiting for the next item, the call has no effect.
     */
    public void requestStop() {
        Log.d("acme_media", "playerStm . stop : " + state.toString());
        switch (state) {
            case PLAY_STATE:
            case PAUSE_STATE:
            case PAUSE_BY_LOST_FOCUS_STATE:
                playbackInfo.stopRequested = true;
                break;
        }
    }
}
