/*
 * Shows a dialog for adjusting the start and end of a repeated section of a track, each as
 * minutes, seconds and hundredths with plus and minus buttons. Both times are TimeValue objects
 * clamped between 0 and the track duration. Every button changes one time, pushes the other along
 * so the start never lies after the end, redraws all six fields and reports the new time to the
 * matching listener. Opening the dialog calls onPartStop, and dismissing it calls onPartStart and
 * drops the time listeners.
 */
package com.renverio.app.musicplayer.events;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.ui.view.ViewHelper;

import java.util.Locale;

public class RepeatPartDialog {

    /**
     * Gets the stop call when the dialog opens and the start call when it closes; it is used
     * without a null check, so it must be given.
     */
    private final RepeatPartActions listener;
    private TimeValue               timeA;
    private TimeValue               timeB;
    private TimeChangeListener      startListener;
    private TimeChangeListener      endListener;

    public RepeatPartDialog(
            Context context,
            RepeatPartActions listener,
            long startPosition,
            long endPosition,
            long duration,
            TimeChangeListener startListener,
            TimeChangeListener endListener
    )
    {
        this.listener = listener;
        // Positions are in the microsecond unit of TimeValue, and duration is the upper clamp, so
        // a start beyond the track is pulled back to its end at once.
        this.timeA = new TimeValue(startPosition, 0, duration);
        this.timeB = new TimeValue(endPosition, 0, duration);
        this.startListener = startListener;
        this.endListener = endListener;
    }

    /**
     * The same button ids exist in both halves of the layout; this binder is built over the B part
     * view alone, so these ids resolve to B's buttons.
     */
    private void bindTimeBButtons(TimeFieldsHolder fields, View dialogView) {
        ViewHelper.Binder binder = ViewHelper.of(dialogView);
        binder.setOnClick(R.id.min_Min, view -> onBMinuteMinus(fields, view));
        binder.setOnClick(R.id.min_Sec, view -> onBSecondMinus(fields, view));
        binder.setOnClick(R.id.min_MSec, view -> onBMsecMinus(fields, view));
        binder.setOnClick(R.id.plus_Min, view -> onBMinutePlus(fields, view));
        binder.setOnClick(R.id.plus_Sec, view -> onBSecondPlus(fields, view));
        binder.setOnClick(R.id.plus_MSec, view -> onBMsecPlus(fields, view));
    }

    private void bindTimeAButtons(TimeFieldsHolder fields, View dialogView) {
        ViewHelper.Binder binder = ViewHelper.of(dialogView);
        binder.setOnClick(R.id.min_Min, view -> onAMinuteMinus(fields, view));
        binder.setOnClick(R.id.min_Sec, view -> onASecondMinus(fields, view));
        binder.setOnClick(R.id.min_MSec, view -> onAMsecMinus(fields, view));
        binder.setOnClick(R.id.plus_Min, view -> onAMinutePlus(fields, view));
        binder.setOnClick(R.id.plus_Sec, view -> onASecondPlus(fields, view));
        binder.setOnClick(R.id.plus_MSec, view -> onAMsecPlus(fields, view));
    }

    /**
     * Runs however the dialog closes, since it is a dismiss listener, so the part restarts once
     * the user finishes editing.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        startPart();
        clearListeners();
    }

    private void notifyStartChanged() {
        if(startListener!=null) startListener.onTimeChanged(timeA.getValue());
    }

    private void notifyEndChanged() {
        if(endListener!=null) endListener.onTimeChanged(timeB.getValue());
    }

    private void stopPart() {
        listener.onPartStop();
    }

    private void startPart() {
        listener.onPartStart();
    }

    /**
     * Used after the end moves: if it went below the start, the start is pulled down to it and
     * reported. E.g. with A at 10.00 s and B at 10.50 s, minus one second on B gives 9.50 s, so A
     * becomes 9.50 s.
     */
    private void enforceStartBeforeEnd() {
        if(timeA.getValue()>timeB.getValue()) {
            timeA.setValue(timeB.getValue());
            notifyStartChanged();
        }
    }

    /**
     * Used after the start moves: if it passed the end, the end is pushed up to it and reported,
     * then clamped to the duration like any set.
     */
    private void enforceEndAfterStart() {
        if(timeA.getValue()>timeB.getValue()) {
            timeB.setValue(timeA.getValue());
            notifyEndChanged();
        }
    }

    /**
     * Order matters: the other time is corrected before the fields are redrawn, so the display
     * never shows a start after the end, and the start listener hears the final value. When the
     * correction also moves B, the end listener is told first.
     */
    private void onAMinutePlus(TimeFieldsHolder fields, View view) {
        timeA.addMinutes(1);
        enforceEndAfterStart();
        fields.bind(timeA, timeB);
        notifyStartChanged();

    }

    private void onASecondPlus(TimeFieldsHolder fields, View view) {
        timeA.addSeconds(1);
        enforceEndAfterStart();
        fields.bind(timeA, timeB);
        notifyStartChanged();

    }

    private void onBMinuteMinus(TimeFieldsHolder fields, View view) {
        timeB.subtractMinutes(1);
        enforceStartBeforeEnd();
        fields.bind(timeA, timeB);
        notifyEndChanged();

    }

    private void onBSecondMinus(TimeFieldsHolder fields, View view) {
        timeB.subtractSeconds(1);
        enforceStartBeforeEnd();
        fields.bind(timeA, timeB);
        notifyEndChanged();

    }

    private void onBMsecMinus(TimeFieldsHolder fields, View view) {
        // One step here is a hundredth of a second, 10000 microseconds.
        timeB.subtractHundredths(1);
        enforceStartBeforeEnd();
        fields.bind(timeA, timeB);
        notifyEndChanged();

    }

    private void onAMsecPlus(TimeFieldsHolder fields, View view) {
        timeA.addHundredths(1);
        enforceEndAfterStart();
        fields.bind(timeA, timeB);
        notifyStartChanged();

    }

    private void onAMinuteMinus(TimeFieldsHolder fields, View view) {
        timeA.subtractMinutes(1);
        enforceEndAfterStart();
        fields.bind(timeA, timeB);
        notifyStartChanged();

    }

    private void onASecondMinus(TimeFieldsHolder fields, View view) {
        timeA.subtractSeconds(1);
        enforceEndAfterStart();
        fields.bind(timeA, timeB);
        notifyStartChanged();

    }

    private void onAMsecMinus(TimeFieldsHolder fields, View view) {
        timeA.subtractHundredths(1);
        enforceEndAfterStart();
        fields.bind(timeA, timeB);
        notifyStartChanged();

    }

    private void onBMinutePlus(TimeFieldsHolder fields, View view) {
        timeB.addMinutes(1);
        enforceStartBeforeEnd();
        fields.bind(timeA, timeB);
        notifyEndChanged();

    }

    private void onBSecondPlus(TimeFieldsHolder fields, View view) {
        timeB.addSeconds(1);
        enforceStartBeforeEnd();
        fields.bind(timeA, timeB);
        notifyEndChanged();

    }

    private void onBMsecPlus(TimeFieldsHolder fields, View view) {
        timeB.addHundredths(1);
        enforceStartBeforeEnd();
        fields.bind(timeA, timeB);
        notifyEndChanged();

    }

    /**
     * Also called on dismiss; after that, changes made through this object are no longer reported
     * to anyone.
     */
    public void clearListeners() {
        startListener = null;
        endListener = null;
    }

    public interface TimeChangeListener {
        void onTimeChanged(long time);
    }

    public interface RepeatPartActions {
        void    onPartStart         ();
        void    onPartStop          ();
    }

    public void showRepeatPartDialog(Context context)
    {
        // Playback of the part is halted before the user edits, and onDialogDismissed restarts it.
        stopPart();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tab_repeat_part);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.layout_dialog_input_number_to_repeat, null);

        TimeFieldsHolder fields = new TimeFieldsHolder(dialogView);
        fields.bind(timeA, timeB);

        ViewHelper.Binder binder = ViewHelper.of(dialogView);
        // Each callback gets its part view, so each half's buttons are wired to its own handlers
        // even though the ids repeat.
        binder.ifPresent(R.id.time_a_part, timeAView -> bindTimeAButtons(fields, timeAView));
        binder.ifPresent(R.id.time_b_part, timeBView -> bindTimeBButtons(fields, timeBView));

        builder.setView(dialogView);
        builder.setOnDismissListener(this::onDialogDismissed);
        builder.create().show();
    }



    /**
     * Caches the six text views so each button press only sets text instead of searching the
     * layout again.
     */
    private static class TimeFieldsHolder {
        private TextView minA;
        private TextView secA;
        private TextView msecA;
        private TextView minB;
        private TextView secB;
        private TextView msecB;

        public TimeFieldsHolder(View dialogView) {
            // The minute, second and hundredth views share ids in both halves, so each lookup
            // starts from its own part.
            View timeAView = dialogView.findViewById(R.id.time_a_part);
            View timeBView = dialogView.findViewById(R.id.time_b_part);

            minA = timeAView.findViewById(R.id.editTextMin);
            secA = timeAView.findViewById(R.id.editTextSec);
            msecA = timeAView.findViewById(R.id.editTextMSec);

            minB = timeBView.findViewById(R.id.editTextMin);
            secB = timeBView.findViewById(R.id.editTextSec);
            msecB = timeBView.findViewById(R.id.editTextMSec);
        }

        private void setFields(TextView min, TextView sec, TextView msec, TimeValue time) {
            min.setText(time.getMinutesText());
            sec.setText(time.getSecondsText());
            msec.setText(time.getHundredthsText());
        }

        public void bind(TimeValue timeA,TimeValue timeB) {
            setFields(minA, secA, msecA, timeA);
            setFields(minB, secB, msecB, timeB);
        }
    }


    /** A time in microseconds, clamped to a range and split into minutes, seconds and hundredths. */
    public static class TimeValue {
        /**
         * Bounds are fixed at construction; every change goes through clampToRange, so the value
         * stays within them.
         */
        private final long minValue, maxValue;
        long value=0;
        /**
         * Cached split of value, refreshed by splitFields on every clamp so the text getters never
         * lag.
         */
        int minutes, seconds, hundredths;

        public TimeValue(long value, long min,long max)
        {
            minValue = min;
            maxValue = max;
            this.value = value;
            clampToRange();
        }

        private void splitFields()
        {
            // Minutes are not wrapped at 60, so long tracks show more than 59. E.g. 125430000
            // microseconds gives 2 minutes, 5 seconds and 43 hundredths.
            minutes = (int)(value/60000000L);
            seconds = (int)((value/1000000L)%60);
            hundredths = (int)((value/10000L)%100);
        }

        private void clampToRange()
        {
            // Out-of-range results are cut off, not wrapped: minus one second at 0.50 s gives 0,
            // not a negative time.
            if(value<minValue) value = minValue;
            if(value>maxValue) value = maxValue;
            splitFields();
        }

        public void add(long amount)
        {
            value+=amount;
            clampToRange();
        }

        public void    addHundredths       (int amount)
        {
            // 10000 microseconds per hundredth; the long literal makes the product long, so large
            // amounts do not overflow as int.
            add(amount*10000L);
        }

        public void    addMinutes          (int amount)
        {
            add(amount*60L*100L*10000L);
        }

        public void    addSeconds          (int amount)
        {
            add(amount*100L*10000L);
        }

        public long    getValue            ()
        {
            return value;
        }

        public String  getHundredthsText    ()
        {
            return String.format(Locale.US, "%02d", hundredths);
        }

        public String  getMinutesText       ()
        {
            // %02d pads to two digits but does not cut, so 100 minutes prints as 100.
            return String.format(Locale.US, "%02d", minutes);
        }

        public String  getSecondsText       ()
        {
            return String.format(Locale.US, "%02d", seconds);
        }

        public void setValue(long value) {
            this.value = value;
            clampToRange();
        }

        public void    subtractHundredths   (int amount)
        {
            add(-amount*10000L);
        }

        public void    subtractMinutes      (int amount)
        {
            add(-amount*60L*100L*10000L);
        }

        public void    subtractSeconds      (int amount)
        {
            add(-amount*100L*10000L);
        }

        @Override
        public String toString()
        {
            // Gives mm:ss:hh, e.g. 02:05:43 for the value traced in splitFields.
            return getMinutesText()+":"+getSecondsText()+":"+getHundredthsText();
        }
    }

}
