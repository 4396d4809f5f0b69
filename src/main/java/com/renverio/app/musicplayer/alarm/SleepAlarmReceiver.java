package com.renverio.app.musicplayer.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renverio.app.musicplayer.HMediaService;

/**
 * Fired by the sleep timer set in AlarmScheduler: stops playback.
 */
public class SleepAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmScheduler.clearAlarm(context);
        HMediaService.sendClose(context);
    }
}
