/*
 * Shows a minute picker in a dialog. On OK it passes the chosen value to AlarmScheduler.setAlarm;
 * Cancel closes the dialog without scheduling anything.
 */
package com.renverio.app.musicplayer.alarm;

import android.content.Context;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

/**
 * Sleep timer dialog: picks the minutes until playback stops and schedules it.
 */
public class AlarmDialog {
    private final Context context;

    public AlarmDialog(Context context) {
        this.context = context;
    }

    public void show() {
        NumberPicker minutePicker = new NumberPicker(context);
        // The range is 1 to 180 minutes, preset to 30, so zero can't be picked and a timer is
        // always at least one minute away.
        minutePicker.setMinValue(1);
        minutePicker.setMaxValue(180);
        minutePicker.setValue(30);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Sleep timer (minutes)");
        builder.setView(minutePicker);
        // The picker's value is read when OK is pressed, so it reflects the user's last scroll
        // rather than the preset.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
                AlarmScheduler.setAlarm(context, minutePicker.getValue()));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
