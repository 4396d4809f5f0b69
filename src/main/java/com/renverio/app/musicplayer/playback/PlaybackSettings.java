/*
 * Holds the playback options in memory and mirrors them to preferences through PrefsHelper. The
 * constructor loads each value once, and every setter updates its field and then writes the same
 * key the constructor reads, so getters never touch storage and a new instance starts from the
 * last saved values.
 */
package com.renverio.app.musicplayer.playback;

import android.content.Context;

import com.renverio.app.musicplayer.settings3.PrefsHelper;

public class PlaybackSettings {

    private final Context appContext;

    private float speed = 1.0F;

    private float pitch = 1.0F;

    private int repeatCount = 1;

    /**
     * Starts at 0 like playType below, then is replaced by the stored value.
     */
    private int delayTime;

    private int playType;

    public PlaybackSettings(Context context) {
        this.appContext = context.getApplicationContext();

        // Defaults here match the field initializers, so a missing key leaves the initial values.
        speed = PrefsHelper.getFloat(context, "SPEED_V3", 1F);
        pitch = PrefsHelper.getFloat(context, "PITCH_V3", 1F);
        repeatCount = PrefsHelper.getInt(context, "KEY_REPEAT_COUNT", 1);
        delayTime = PrefsHelper.getInt(context, "KEY_DELAY_TIME", 0);
        playType = PrefsHelper.getInt(context, "KEY_PLAY_TYPE", 0);
    }

    public int getDelayTime() {
        return delayTime;
    }

    public float getPitch() {
        return pitch;
    }

    public int getPlayType() {
        return playType;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Play type 1 shuffles the queue, 2 repeats one song and 3 stops at the song's end; 0, the default, plays the queue
     * in order. The order button sets 0, 2 and 1 only.
     */
    public boolean isRepeatOne() {
        return playType == 2;
    }

    public boolean isStopAtEnd() {
        return playType == 3;
    }

    public boolean isShuffle() {
        return playType == 1;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;

        PrefsHelper.putInt(appContext, "KEY_DELAY_TIME", delayTime);
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;

        PrefsHelper.putFloat(appContext, "PITCH_V3", pitch);
    }

    public void setPlayType(int playType) {
        // Any int is stored; values other than 1, 2 and 3 leave isShuffle, isRepeatOne and
        // isStopAtEnd all false.
        this.playType = playType;

        PrefsHelper.putInt(appContext, "KEY_PLAY_TYPE", playType);
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;

        PrefsHelper.putInt(appContext, "KEY_REPEAT_COUNT", repeatCount);
    }

    public void setSpeed(float speed) {
        this.speed = speed;

        PrefsHelper.putFloat(appContext, "SPEED_V3", speed);
    }
}
