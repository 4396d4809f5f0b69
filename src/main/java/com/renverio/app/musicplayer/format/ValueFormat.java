/*
 * Builds the short labels the player shows for its playback settings by joining localized resource
 * strings with a number. Every format uses Locale.US, so digits and the decimal point look the
 * same on any device locale. Float values print with one decimal and an "X" suffix, so 1.5f
 * becomes "1.5X". Labels with a title read "title : value unit", and the others read "value unit".
 */
package com.renverio.app.musicplayer.format;

import android.content.Context;

import com.renverio.app.musicplayer.R;

import java.util.Locale;

public class ValueFormat {

    public static String formatSeconds(Context context, int value) {
        return String.format(Locale.US, "%d %s", value, context.getString(R.string.second));
    }

    public static String formatDelayBetweenRepeats(Context context, int value) {
        // Fills "%s : %d %s" with the title string, the number and the seconds unit, so 3 reads as
        // "<title> : 3 <seconds>".
        return String.format(Locale.US, "%s : %d %s",
                context.getString(R.string.delay_time_between_repeats),
                value,
                context.getString(R.string.second));
    }

    public static String formatPitch(Context context, float value) {
        // The caller passes the multiplier, not tenths, so RangeValuePopup divides by 10 before
        // calling.
        return String.format(Locale.US, "%s %.1fX", context.getString(R.string.playPitch), value);
    }

    public static String formatRepeatCount(Context context, int value) {
        return String.format(Locale.US, "%s : %d %s",
                context.getString(R.string.repeat_count),
                value,
                context.getString(R.string.times));
    }

    public static String formatSpeed(Context context, float value) {
        return String.format(Locale.US, "%s %.1fX", context.getString(R.string.playSpeed), value);
    }

    public static String formatTimes(Context context, int value) {
        return String.format(Locale.US, "%d %s", value, context.getString(R.string.times));
    }

    public static String formatMultiplier(Context context, float value) {
        // Unlike the other methods, this one reads no resource string and returns only the number
        // with the "X" suffix.
        return String.format(Locale.US, "%.1fX", value);
    }

}
