/*
 * Process-wide PlaybackControl that wraps one Player and forwards playback calls to it. The
 * constructor restores the player from PlaybackQueue and reports its current track to NowPlaying;
 * setPlayer swaps the player and sends a local broadcast. Only getDelayTime and getPlayMode return
 * fallbacks when the player is null; every other delegating method dereferences it directly.
 */
package com.renverio.app.musicplayer.playback;

import android.content.Context;
import android.content.Intent;

import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playback2.PlaybackControl;
import com.renverio.app.musicplayer.playback2.TrackInfo;
import com.renverio.app.musicplayer.library.playlist.PlaybackQueue;
import com.renverio.app.musicplayer.track.model.info.Track;

public class PlaybackManager implements PlaybackControl {

    /**
     * Contract PlaybackController also calls through getPlayer; getQueue supplies the TrackInfo
     * that getCurrentTrack returns.
     */
    public interface Player {
        void stop();

        boolean isRepeatOne();

        boolean isStopAtEnd();

        void play();

        Track getTrack(int index);

        float getSpeed();

        int getTrackRepeatCount(Track track);

        void setTrackRepeatCount(Track track, int repeatCount);

        float getTrackSpeed(Track track);

        void setTrackSpeed(Track track, float speed);

        int getTrackDelay(Track track);

        void setTrackDelay(Track track, int delay);

        void next();

        TrackInfo getQueue();

        PlaybackSettings getSettings();

        int size();

        int getDelayTime();

        void setPosition(int position);

        int getPlayMode();
    }

    private static PlaybackManager instance;

    private Player player;

    private final Context appContext;

    private PlaybackManager(Context context) {
        // The application context is kept for broadcasts, while restore gets the caller's context.
        this.appContext = context.getApplicationContext();
        // Must be assigned before the next line, since getCurrentTrack reads the player.
        this.player = PlaybackQueue.restore(context);

        NowPlaying.getInstance().updateSong(getCurrentTrack());
    }

    public static PlaybackManager getInstance(Context context) {
        // Created on first use; the first caller's context drives the restore.
        if (instance == null) {
            instance = new PlaybackManager(context);
        }

        return instance;
    }

    private void notifyChanged() {
        // Local broadcast with a fixed action; it stays within this app's process.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("86_new_assigned_4"));
    }

    @Override
    public float getSpeed() {
        return this.player.getSpeed();
    }

    @Override
    public void play() {
        this.player.play();
    }

    @Override
    public TrackInfo getCurrentTrack() {
        return this.player.getQueue();
    }

    public int getDelayTime() {
        if (this.player != null) {
            return this.player.getDelayTime();
        } else {
            return 0;
        }
    }

    @Override
    public void stop() {
        player.stop();
    }

    public Player getPlayer() {
        return this.player;
    }
    
    public PlaybackSettings getSettings() {
        return this.player.getSettings();
    }

    public int getPlayMode() {
        if (this.player != null) {
            return this.player.getPlayMode();
        } else {
            return 1;
        }
    }

    public boolean isStopAtEnd() {
        return this.player.isStopAtEnd();
    }

    public boolean isRepeatOne() {
        return this.player.isRepeatOne();
    }

    public void setPlayer(Player player) {
        // Assigned before broadcasting so a receiver calling getPlayer sees the new player.
        this.player = player;

        notifyChanged();
    }

    public void setPosition(int position) {
        this.player.setPosition(position);
    }

    @Override
    public void next() {
        this.player.next();
    }
}
