/*
 * Schedules, checks and cancels one wake-up alarm that stops playback. setAlarm registers the
 * alarm and stores its trigger time. isAlarmSet compares that stored time with the clock.
 * cancelAlarm removes both the alarm and its PendingIntent and zeroes the stored time. clearAlarm
 * does only the zeroing.
 */
package com.renverio.app.musicplayer.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.renverio.app.musicplayer.common.MinuteCalendar;
import com.renverio.app.musicplayer.settings3.PrefsHelper;

/**
 * Sleep timer: one AlarmManager alarm that makes SleepAlarmReceiver stop playback. The trigger
 * time is kept in the preferences, so isAlarmSet can tell a pending alarm from a fired one.
 */
public class AlarmScheduler {
    private static final String KEY_SLEEP_ALARM_TIME = "KEY_SLEEP_ALARM_TIME";

    public static void setAlarm(Context context, int minutes) {
        // The trigger time is in epoch milliseconds, the clock that RTC_WAKEUP reads.
        long triggerAt = MinuteCalendar.plusMinutes(minutes).getTimeInMillis();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // getAlarmIntent always builds the same PendingIntent (request code 0, same receiver), so
        // calling setAlarm again replaces the earlier alarm instead of adding a second one.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, getAlarmIntent(context));
        PrefsHelper.putLong(context, KEY_SLEEP_ALARM_TIME, triggerAt);
        Toast.makeText(context, "Playback stops in " + minutes + " min.", Toast.LENGTH_LONG).show();
    }

    public static boolean isAlarmSet(Context context) {
        // A stored 0 after clearing, and a time already past, both read as not set, so a fired
        // alarm reads false even before clearAlarm runs.
        return PrefsHelper.getLong(context, KEY_SLEEP_ALARM_TIME, 0) > System.currentTimeMillis();
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getAlarmIntent(context);
        alarmManager.cancel(alarmIntent);
        // Cancelling the PendingIntent as well as the alarm means the next getAlarmIntent builds a
        // fresh token.
        alarmIntent.cancel();
        clearAlarm(context);
        Toast.makeText(context, "Sleep timer cleared.", Toast.LENGTH_LONG).show();
    }

    static void clearAlarm(Context context) {
        PrefsHelper.putLong(context, KEY_SLEEP_ALARM_TIME, 0);
    }

    private static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), SleepAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT reuses the one matching token. FLAG_IMMUTABLE is added only where
        // the constant exists, API 23 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, flags);
    }
}
