/*
 * Gives UI code one place to read and change playback options. Each call fetches the
 * PlaybackManager singleton and its current Player afresh, then forwards: global delay time,
 * repeat count and speed go through the player's PlaybackSettings, which persists them, while
 * per-track values go to the player itself. With no player, setters do nothing and getters return
 * fixed fallbacks, and the reset methods write -1 for every track in the queue.
 */
package com.renverio.app.musicplayer.playback;

import android.content.Context;

import com.renverio.app.musicplayer.track.model.info.Track;

public class PlaybackController {
    
    private final Context appContext;

    /**
     * Created by the first getInstance call and never cleared in this class.
     */
    private static PlaybackController instance;

    private PlaybackController(Context context) {
        this.appContext = context;
    }

    public static PlaybackController getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so an activity passed in
            // first isn't held for the singleton's lifetime.
            instance = new PlaybackController(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Fetching the player on each call means one swapped in by PlaybackManager.setPlayer is used
     * right away.
     */
    public void resetDelays() {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            int size = player.size();

            // Visits indices 0 to size-1; an empty queue changes nothing.
            for (int i = 0; i < size; i++) {
                Track t = player.getTrack(i);
                player.setTrackDelay(t, -1);
            }
        }
    }

    /**
     * Same pass as resetDelays, writing -1 as each track's repeat count.
     */
    public void resetRepeatCounts() {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            int size = player.size();

            for (int i = 0; i < size; i++) {
                Track t = player.getTrack(i);
                player.setTrackRepeatCount(t, -1);
            }
        }
    }

    /**
     * Same pass again, writing -1 as each track's speed.
     */
    public void resetSpeeds() {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            int size = player.size();

            for (int i = 0; i < size; i++) {
                Track t = player.getTrack(i);
                player.setTrackSpeed(t, -1);
            }
        }
    }

    /**
     * Falls back to 0 with no player, as PlaybackManager.getDelayTime does.
     */
    public int getDelayTime() {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            return player.getDelayTime();
        } else {
            return 0;
        }
    }

    public int getTrackRepeatCount(Track track) {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            return player.getTrackRepeatCount(track);
        } else {
            return 1;
        }
    }

    /**
     * Falls back to 1, matching PlaybackManager.getPlayMode.
     */
    public int getPlayMode() {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            return player.getPlayMode();
        } else {
            return 1;
        }
    }

    /**
     * Falls back to 1, not the 0 getDelayTime uses.
     */
    public int getTrackDelay(Track track) {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            return player.getTrackDelay(track);
        } else {
            return 1;
        }
    }

    /**
     * 1F matches the speed default PlaybackSettings loads.
     */
    public float getSpeed() {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            return player.getSpeed();
        } else {
            return 1F;
        }
    }

    public float getTrackSpeed(Track track) {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            return player.getTrackSpeed(track);
        } else {
            return 1F;
        }
    }

    /**
     * Stored through PlaybackSettings, which also persists it; with no player the value is
     * dropped.
     */
    public void setDelayTime(int value) {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            player.getSettings().setDelayTime(value);
        }
    }

    /**
     * Per-track values bypass PlaybackSettings and go straight to the player.
     */
    public void setTrackDelay(Track track, int value) {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            player.setTrackDelay(track, value);
        }
    }

    /**
     * Written through PlaybackSettings like setDelayTime.
     */
    public void setRepeatCount(int value) {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            player.getSettings().setRepeatCount(value);
        }
    }

    public void setTrackRepeatCount(Track track, int value) {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            player.setTrackRepeatCount(track, value);
        }
    }

    public void setSpeed(float value) {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            player.getSettings().setSpeed(value);
        }
    }

    public void setTrackSpeed(Track track, float value) {
        PlaybackManager m = PlaybackManager.getInstance(appContext);
        PlaybackManager.Player player = m.getPlayer();

        if (player != null) {
            player.setTrackSpeed(track, value);
        }
    }
}
