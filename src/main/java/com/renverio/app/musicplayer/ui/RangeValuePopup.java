/*
 * Shows a popup for picking an integer in [min, max] with a seek bar and four step buttons.
 * Subclasses supply how the current value and the two limits are printed, and the factory methods
 * set up presets. The pitch and speed presets store tenths, so 15 means 1.5X. The value lives only
 * in the caller's ValueSource, and every change is written there and read back. show() creates the
 * seek bar and value text that stepUp and stepDown update, so steps work only after show(). A
 * later show() replaces those views.
 */
package com.renverio.app.musicplayer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.format.ValueFormat;

public abstract class RangeValuePopup {

    /**
     * Public defaults that the factories override: a 0–10 range, steps of 1 and 10, and button
     * labels to match.
     */
    public int max = 10;
    public int min = 0;
    public String plusOneLabel = "+1";
    public String plusMoreLabel = "+10";
    public String minusOneLabel = "-1";
    public String minusMoreLabel = "-10";
    public int stepSmall = 1;
    /**
     * The labels are set separately, so a factory that changes a step must also change the labels.
     */
    public int stepLarge = 10;
    // When set, stepping past one end of the range jumps to the other end
    public boolean wrapAround = false;

    private SeekBar seekBar;
    private TextView valueText;

    /**
     * formatValue prints the current value under the seek bar. formatLimit prints the min and max
     * captions.
     */
    protected abstract String formatValue(Context context, int value);
    protected abstract String formatLimit(Context context, int value);

    /**
     * Supplies and stores the value the popup edits. It must accept any integer in [min, max].
     */
    public interface ValueSource {
        int getValue();
        void setValue(int value);
    }

    /**
     * Repeat delay covers 0–20 seconds, with a large step of 5.
     */
    public static RangeValuePopup createRepeatDelay() {
        final RangeValuePopup popup = new RangeValuePopup() {
            @Override
            public String formatValue(Context context, int value) {
                return ValueFormat.formatDelayBetweenRepeats(context, value);
            }

            @Override
            public String formatLimit(Context context, int value) {
                return ValueFormat.formatSeconds(context, value);
            }
        };
        popup.plusMoreLabel = "+5";
        popup.minusMoreLabel = "-5";
        popup.stepLarge = 5;
        popup.max = 20;
        popup.min = 0;
        return popup;
    }

    /**
     * Pitch is stored in tenths: the range 5–20 shows as 0.5X–2.0X, and the large step of 3 means
     * 0.3x.
     */
    public static RangeValuePopup createPitch() {
        final RangeValuePopup popup = new RangeValuePopup() {
            @Override
            public String formatValue(Context context, int value) {
                // For example, 12 becomes 12 / 10f = 1.2, which prints as "<pitch> 1.2X".
                return ValueFormat.formatPitch(context, value / 10f);
            }

            @Override
            public String formatLimit(Context context, int value) {
                return ValueFormat.formatMultiplier(context, value / 10f);
            }
        };
        popup.plusOneLabel = "+0.1x";
        popup.plusMoreLabel = "+0.3x";
        popup.minusOneLabel = "-0.1x";
        popup.minusMoreLabel = "-0.3x";
        popup.stepLarge = 3;
        popup.max = 20;
        popup.min = 5;
        return popup;
    }

    /**
     * Repeat count covers 1–50 times. The large step and its labels are set to the same values as
     * the defaults.
     */
    public static RangeValuePopup createRepeatCount() {
        final RangeValuePopup popup = new RangeValuePopup() {
            @Override
            public String formatValue(Context context, int value) {
                return ValueFormat.formatRepeatCount(context, value);
            }

            @Override
            public String formatLimit(Context context, int value) {
                return ValueFormat.formatTimes(context, value);
            }
        };
        popup.plusMoreLabel = "+10";
        popup.minusMoreLabel = "-10";
        popup.stepLarge = 10;
        popup.max = 50;
        popup.min = 1;
        return popup;
    }

    /**
     * Speed uses the same tenths scale and 0.5X–2.0X range as pitch.
     */
    public static RangeValuePopup createSpeed() {
        final RangeValuePopup popup = new RangeValuePopup() {
            @Override
            public String formatValue(Context context, int value) {
                return ValueFormat.formatSpeed(context, value / 10f);
            }

            @Override
            public String formatLimit(Context context, int value) {
                return ValueFormat.formatMultiplier(context, value / 10f);
            }
        };
        popup.plusOneLabel = "+0.1x";
        popup.plusMoreLabel = "+0.3x";
        popup.minusOneLabel = "-0.1x";
        popup.minusMoreLabel = "-0.3x";
        popup.stepLarge = 3;
        popup.max = 20;
        popup.min = 5;
        return popup;
    }

    private int readValue(ValueSource source) {
        return source.getValue();
    }

    private void writeValue(ValueSource source, int value) {
        source.setValue(value);
    }

    private void onMinusOneClick(Context context, ValueSource source, View clickedView) {
        stepDown(context, source, stepSmall);
    }

    private void onMinusMoreClick(Context context, ValueSource source, View clickedView) {
        stepDown(context, source, stepLarge);
    }

    private void onPlusOneClick(Context context, ValueSource source, View clickedView) {
        stepUp(context, source, stepSmall);
    }

    private void onPlusMoreClick(Context context, ValueSource source, View clickedView) {
        stepUp(context, source, stepLarge);
    }

    /**
     * Moves down by step and clamps at min. With wrapAround set it jumps to max instead, and the
     * leftover is dropped. For example, with min 5, value 6 and step 3: 3 is below 5, so the
     * result is 5, or 20 when wrapping.
     */
    private void stepDown(Context context, ValueSource source, int step) {
        int value = readValue(source);
        value -= step;
        if (value < min) {
            value = wrapAround ? max : min;
        }
        writeValue(source, value);
        // The seek bar's progress is offset by min. If the progress changes, the seek bar listener
        // writes the same value back through source.
        seekBar.setProgress(value - min);
        valueText.setText(formatValue(context, value));
    }

    /**
     * Moves up by step and clamps at max, or jumps to min with wrapAround. For example, a repeat
     * count of 48 plus 10 gives 58, which becomes 50.
     */
    private void stepUp(Context context, ValueSource source, int step) {
        int value = readValue(source);
        value += step;
        if (value > max) {
            value = wrapAround ? min : max;
        }
        writeValue(source, value);
        seekBar.setProgress(value - min);
        valueText.setText(formatValue(context, value));
    }

    public void show(final Context context, View anchorView, final ValueSource source) {
        // Inflates with no parent. The popup's window hosts the view, and each call builds a new
        // view.
        View rangeView = LayoutInflater.from(context).inflate(R.layout.layout_range_value_popup, null);
        seekBar = rangeView.findViewById(R.id.seek_bar_range_value);
        valueText = rangeView.findViewById(R.id.text_range_value);

        int currentValue = readValue(source);
        // The seek bar runs from 0, so progress is offset by min
        seekBar.setMax(max - min);
        // A stored value of 10 with min 5 gives progress 5.
        seekBar.setProgress(currentValue - min);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress back to the real range, so progress 0 is min.
                int value = progress + min;
                writeValue(source, value);
                // Reads the value back from source, so the text shows what the source kept.
                valueText.setText(formatValue(context, readValue(source)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        TextView minusOne = rangeView.findViewById(R.id.minusOne);
        minusOne.setText(minusOneLabel);
        minusOne.setOnClickListener(view -> onMinusOneClick(context, source, view));

        TextView minusMore = rangeView.findViewById(R.id.minusMore);
        minusMore.setText(minusMoreLabel);
        minusMore.setOnClickListener(view -> onMinusMoreClick(context, source, view));

        TextView plusOne = rangeView.findViewById(R.id.plusOne);
        plusOne.setText(plusOneLabel);
        plusOne.setOnClickListener(view -> onPlusOneClick(context, source, view));

        TextView plusMore = rangeView.findViewById(R.id.plusMore);
        plusMore.setText(plusMoreLabel);
        plusMore.setOnClickListener(view -> onPlusMoreClick(context, source, view));

        View controls = rangeView.findViewById(R.id.controlLayout);
        // The captions are looked up inside the control layout, not the whole popup view.
        TextView minText = controls.findViewById(R.id.minText);
        TextView maxText = controls.findViewById(R.id.maxText);
        minText.setText(formatLimit(context, min));
        maxText.setText(formatLimit(context, max));

        valueText.setText(formatValue(context, readValue(source)));

        // The finished view and the anchor are handed to AdDialog for display.
        AdDialog.show(context, anchorView, rangeView);
    }

}
