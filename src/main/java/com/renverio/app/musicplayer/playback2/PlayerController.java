/*
 * Ties the playback queue, PlaybackStateMachine, the NowPlaying singleton and
 * MediaNotificationManager together inside a Service. Public commands read the queue's current
 * track, copy it into NowPlaying and pass a DecodeRequest to the state machine, mostly branching
 * on getMediaState, which reads the machine. The machine calls back through PlaybackListener to
 * put the service in the foreground with a wake lock, report progress, fetch the next track and
 * announce state changes. Each of these callbacks updates NowPlaying or the notification. release
 * must be the last call.
 */
package com.renverio.app.musicplayer.playback2;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.renverio.app.musicplayer.playback2.AudioDecoder.DecodeRequest;
import com.renverio.app.musicplayer.playback2.PlaybackStateMachine.MediaState;

public class PlayerController implements PlaybackStateMachine.PlaybackListener {

    /**
     * Holds the last state seen by onStateChanged, so a repeated report does not refresh the
     * notification again.
     */
    private MediaState playbackState = MediaState.MEDIA_STATE_STOP;
    /**
     * Holds positionUs / 10_000_000. For example, 25_300_000 gives 2, and the notification
     * refreshes when this becomes 3 at 30_000_000.
     */
    private long lastSecond = 0;

    private Context appContext = null;
    private Service service = null;

    private PlaybackControl queue = null;
    private PlaybackStateMachine stateMachine = null;

    private PowerManager.WakeLock wakeLock = null;

    private MediaNotificationManager notificationHelper = null;


    public PlayerController(Service service, MediaNotificationManager notificationHelper,
                            PlaybackControl queue, PlaybackStateMachine.QueueProvider queueProvider) {
        this.appContext = service.getApplicationContext();
        this.service = service;
        this.queue = queue;
        this.stateMachine = new PlaybackStateMachine(appContext, this, queueProvider);
        this.notificationHelper = notificationHelper;
        recordCurrent();
    }

    /**
     * Does nothing if a lock is already held. The lock has no timeout and is released only by
     * stopService.
     */
    private void acquireWakeLock(Context appContext) {
        if(wakeLock != null) return;
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        if(powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acme:wakelock");
            wakeLock.acquire();
        }
    }

    /**
     * Runs after the queue moves. When playing or paused, the new track goes to the machine, and a
     * paused machine ends up playing either way, since a switch enters WAIT_NEXT_ITEM_STATE, which
     * reports as playing. When stopped, only NowPlaying changes.
     */
    private void syncState() {
        switch (getMediaState()) {
            case MEDIA_STATE_PLAY:
            case MEDIA_STATE_PAUSE:
                recordCurrent();
                // Refreshed before play, so the notification shows the new track with the old
                // state until onStateChanged refreshes it.
                refreshNotification();
                TrackInfo trackInfo = queue.getCurrentTrack();
                if(trackInfo != null) {
                    stateMachine.play(trackInfo.toDecodeRequest());
                }
                break;
            case MEDIA_STATE_STOP:
                recordCurrent();
                break;
            default:
                break;
        }
    }

    private void releaseWakeLock() {
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void refreshNotification() {
        notificationHelper.showNotification(appContext, NowPlaying.getInstance());
    }

    private void saveCurrent() {
        TrackInfo trackInfo = queue.getCurrentTrack();
        if(trackInfo != null) {
            NowPlaying.getInstance().updateSeekInfo(trackInfo);
        }
    }

    private void recordCurrent() {
        TrackInfo trackInfo = queue.getCurrentTrack();
        if(trackInfo != null) {
            NowPlaying.getInstance().updateSong(trackInfo);
        }
    }

    private void reportProgress(long positionUs, long durationUs) {
        NowPlaying.getInstance().updateProgress(positionUs, durationUs);
    }

    private void notifyMediaState(MediaState playState) {
        NowPlaying.getInstance().setPlayState(playState);
    }

    /**
     * Runs when the machine enters STOP_STATE, after its state notification has refreshed the
     * notification; stopForeground(true) then removes it.
     */
    @Override
    public void stopService() {
        releaseWakeLock();
        service.stopForeground(true);
    }

    @Override
    public void onProgress(long positionUs, long durationUs) {
        switch (getMediaState()) {
            case MEDIA_STATE_PLAY:
                reportProgress(positionUs, durationUs);
                // Refreshes once per 10-second bucket instead of on every progress report.
                if(lastSecond != (positionUs / 10_000_000)) {
                    lastSecond = (positionUs / 10_000_000);
                    refreshNotification();
                }
                break;
            case MEDIA_STATE_STOP:
            case MEDIA_STATE_PAUSE:
        }
    }

    @Override
    public DecodeRequest nextSource() {
        switch (getMediaState()) {
            case MEDIA_STATE_PLAY:
            case MEDIA_STATE_PAUSE:
                queue.stop();
                recordCurrent();
                refreshNotification();
                TrackInfo nextTrack = queue.getCurrentTrack();
                return nextTrack != null ? nextTrack.toDecodeRequest() : null;
            case MEDIA_STATE_STOP:
            default:
                return null;
        }
    }

    @Override
    public void startService() {
        acquireWakeLock(appContext);
        Notification notification = notificationHelper.showNotification(appContext, NowPlaying.getInstance());
        service.startForeground(10, notification);
    }

    @Override
    public void onStateChanged(MediaState mediaState) {
        if(playbackState != mediaState) {
            playbackState = mediaState;
            // NowPlaying's play state is set before the refresh because showNotification takes its
            // play/pause button from it.
            notifyMediaState(mediaState);
            refreshNotification();
        }
    }

    public MediaState getMediaState() {
        return stateMachine.getMediaState();
    }

    /**
     * Every MediaState is listed, so the queue always advances.
     */
    public void next() {
        switch (getMediaState()) {
            case MEDIA_STATE_PLAY:
            case MEDIA_STATE_PAUSE:
            case MEDIA_STATE_STOP:
                queue.next();
                syncState();
                break;
        }
    }

    public void seekTo(long progressUs) {
        TrackInfo trackInfo = queue.getCurrentTrack();
        if(trackInfo != null) {
            // When paused or stopped, NowPlaying's progress resets to the segment start rather
            // than to progressUs. A stopped machine ignores applyPosition.
            switch (getMediaState()) {
                case MEDIA_STATE_PAUSE:
                case MEDIA_STATE_STOP:
                    NowPlaying.getInstance().updateProgress(
                            trackInfo.segment.startUs, trackInfo.durationUs);
                    break;
            }
            stateMachine.applyPosition(trackInfo.segment, progressUs);
            saveCurrent();
        }
    }

    /**
     * Passes queue.getSpeed() to setSourceSpeed, which stores it as the source's speed.
     */
    public void applySpeed() {
        switch (getMediaState()) {
            case MEDIA_STATE_PLAY:
            case MEDIA_STATE_PAUSE:
                float speed = queue.getSpeed();
                stateMachine.setSourceSpeed(speed);
                break;
        }
    }

    /**
     * A pending switch reports as playing, but pausePlayback ignores WAIT_NEXT_ITEM_STATE, so a
     * pause has no effect then.
     */
    public void pause() {
        switch (getMediaState()) {
            case MEDIA_STATE_PLAY:
            case MEDIA_STATE_PAUSE:
                stateMachine.pausePlayback();
                break;
        }
    }

    /**
     * Does nothing while playing. From a pause the same track is passed, so the machine resumes
     * and rewinds seekUs to the segment start; resumeFromPause resumes without rewinding.
     */
    public void play() {
        Log.d("acme_media", "playerController play:" + getMediaState().toString());
        switch (getMediaState()) {
            case MEDIA_STATE_PAUSE: {
                TrackInfo currentTrack = queue.getCurrentTrack();
                if (currentTrack != null) {
                    recordCurrent();
                    stateMachine.play(currentTrack.toDecodeRequest());
                }
                break;
            }
            case MEDIA_STATE_STOP: {
                TrackInfo currentTrack = queue.getCurrentTrack();
                if (currentTrack != null) {
                    recordCurrent();
                    if (currentTrack != null) {
                        stateMachine.play(currentTrack.toDecodeRequest());
                    }
                }
            }
        }
    }

    /**
     * Acts in every state: a playing track is rewound, a different track is switched to, a stopped
     * machine starts, and a pending switch ignores the call.
     */
    public void reload() {
        TrackInfo track = queue.getCurrentTrack();
        if(track != null) {
            recordCurrent();
            stateMachine.play(track.toDecodeRequest());
        }
    }

    /**
     * Moves the queue with queue.play(), then syncs like next().
     */
    public void previous() {
        switch (getMediaState()) {
            case MEDIA_STATE_PLAY:
            case MEDIA_STATE_PAUSE:
            case MEDIA_STATE_STOP:
                queue.play();
                syncState();
                break;
        }
    }

    /**
     * Releasing the machine abandons focus and asks any running decoder to stop. No method may be
     * called afterward, since the commands read the machine.
     */
    public void release() {
        queue = null;
        if(stateMachine != null) {
            stateMachine.release();
            stateMachine = null;
        }
        appContext = null;
        service = null;
        notificationHelper = null;
    }

    public void resumeFromPause() {
        switch (getMediaState()) {
            case MEDIA_STATE_PAUSE:
                stateMachine.resumeIfPaused();
                break;
        }
    }

    // 재생 위치 변경
    public void setPosition(long positionUs) {
        switch (getMediaState()) {
            case MEDIA_STATE_PLAY:
            case MEDIA_STATE_PAUSE:
                stateMachine.setStartPosition(positionUs);
                saveCurrent();
                break;
            // The machine ignores setStartPosition when stopped, so the position is kept as the
            // track's playedUs and copied into NowPlaying.
            case MEDIA_STATE_STOP:
                TrackInfo currentTrackInfo = queue.getCurrentTrack();
                if(currentTrackInfo != null) {
                    stateMachine.setStartPosition(positionUs);
                    currentTrackInfo.playedUs = positionUs;
                    recordCurrent();
                }
                break;
        }
    }

    /**
     * Only asks the decoder to stop; the stopped state follows its onComplete. During a switch,
     * requestStop ignores WAIT_NEXT_ITEM_STATE.
     */
    public void stop() {
        Log.d("acme_media", "PlayerController: " + getMediaState().toString());
        switch (getMediaState()) {
            case MEDIA_STATE_PLAY:
            case MEDIA_STATE_PAUSE:
                stateMachine.requestStop();
                break;
        }
    }
}
