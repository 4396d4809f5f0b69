/*
 * Shows one slider per equalizer band plus a preset spinner, all driven by the shared
 * EqualizerManager instance. onCreate reads the band info, builds the sliders from the current
 * settings, then fills the spinner. Choosing a preset applies it through the manager and moves the
 * sliders to the levels it produced. Moving a slider by hand writes that band's level and switches
 * the spinner to its last entry. Settings are saved in onDestroy only after such a manual change.
 */
package com.renverio.app.musicplayer.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renverio.app.musicplayer.BaseActivity;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.equalizer.EqualizerManager;
import com.renverio.app.musicplayer.equalizer.EqualizerManager.EqualizerInfo;
import com.renverio.app.musicplayer.equalizer.EqualizerManager.EqualizerPreset;
import com.renverio.app.musicplayer.equalizer.EqualizerManager.EqualizerSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a simple screen where you can chose preset or manually set the band
 * levels of the equalizer.
 */
public class EqualizerActivity extends BaseActivity {

  private Spinner presetSpinner;
  /**
   * One slider per band, indexed by band number; each slider's progress is the band level minus
   * bandSettings.minLevel, so progress 0 is the lowest level.
   */
  private SeekBar[] bandSeekBars;
  private ArrayList<EqualizerPreset> presets;
  /**
   * Read once in onCreate; the spinner listener reads this field, while the slider listeners use
   * the copy passed into buildBandSliders.
   */
  private EqualizerInfo bandSettings;

  /**
   * Set by any manual slider change and checked in onDestroy to decide whether to save; picking a
   * preset from the spinner alone does not set it.
   */
  private boolean presetChanged = false;
  // set while the sliders are moved from code, so their listeners do not write band levels
  private boolean updatingSliders = false;

  /**
   * Launches the screen from any Context; no extras are passed.
   */
  public static void start(Context context) {
    Intent intent = new Intent(context, EqualizerActivity.class);
    context.startActivity(intent);
  }

  /**
   * ArrayAdapter shows each preset through its toString() in the support dropdown row layout.
   */
  private static class PresetAdapter extends ArrayAdapter<EqualizerPreset> {

    public PresetAdapter(Context context, List<EqualizerPreset> presets) {
      super(context, R.layout.support_simple_spinner_dropdown_item,
          presets);
    }
  }

  /**
   * Reached only from a slider listener outside applyBandLevels; marks the settings dirty for
   * onDestroy before handing the level to the manager.
   */
  private void setBandLevel(short band, short level) {
    presetChanged = true;
    // if band levels are manually changed, then switch to the last preset entry
    presetSpinner.setSelection(presets.size() - 1);

    EqualizerManager.getInstance(this).setBandLevel(band,level);
  }

  /**
   * Converts each level to progress by subtracting minLevel, e.g. minLevel -1500 and level 300
   * give progress 1800. The flag keeps onProgressChanged from treating these moves as manual
   * edits, which would set presetChanged, reselect the last spinner entry and write the levels
   * back.
   */
  private void applyBandLevels(EqualizerInfo bandSettings, EqualizerSettings settings) {
    updatingSliders = true;
    for (short band = 0; band < bandSettings.bands; band++) {
      bandSeekBars[band].setProgress(settings.getBandLevel(band)
          - bandSettings.minLevel);
    }
    updatingSliders = false;
  }

  private void buildBandSliders(Context context, LinearLayout rootLayout,
                                final EqualizerInfo bandSettings, EqualizerSettings settings) {
    // Lets the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    bandSeekBars = new SeekBar[bandSettings.bands];
    // Each band gets a centred frequency label, then a row holding the min level label, the slider
    // and the max level label.
    for (short band = 0; band < bandSettings.bands; band++) {
      TextView freqTextView = new TextView(context);
      freqTextView.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
      freqTextView.setText(bandSettings.formatCenterFrequency(band));
      rootLayout.addView(freqTextView);

      LinearLayout row = new LinearLayout(context);
      row.setOrientation(LinearLayout.HORIZONTAL);

      TextView minDbTextView = new TextView(context);
      minDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      minDbTextView.setText(bandSettings.formatMinLevel());

      TextView maxDbTextView = new TextView(context);
      maxDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      maxDbTextView.setText(bandSettings.formatMaxLevel());

      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      // Weight 1 gives the slider the row width left after the two wrap-content labels.
      layoutParams.weight = 1;

      bandSeekBars[band] = new SeekBar(context);
      bandSeekBars[band].setLayoutParams(layoutParams);

      // The slider runs from 0 to the level range, so progress plus minLevel recovers the band
      // level.
      bandSeekBars[band].setMax(bandSettings.getLevelRange());
      bandSeekBars[band].setProgress(settings.getBandLevel(band)
          - bandSettings.minLevel);
      // Copied into a final local so the listener below captures this band's number.
      final short bandIndex = band;
      // The listener is attached after the initial setProgress, so building the sliders does not
      // fire it.
      bandSeekBars[band]
          .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
              if (!updatingSliders) {
                // Converts progress back to a level, e.g. progress 1800 with minLevel -1500 gives
                // 300; the int sum is narrowed to a short.
                setBandLevel(bandIndex,
                    (short) (progress + bandSettings.minLevel));
              }
            }
          });

      row.addView(minDbTextView);
      row.addView(bandSeekBars[band]);
      row.addView(maxDbTextView);
      rootLayout.addView(row);
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_equalizer);

    // Any Throwable while reading the equalizer or building the views shows a toast and closes the
    // screen instead of leaving it half built.
    try {
      bandSettings = EqualizerManager.getInstance(this).getEqualizerInfo();
      buildBandSliders(this,
          (LinearLayout) findViewById(R.id.equalizerLayout),
          bandSettings, EqualizerManager.getInstance(this).getSettings());

      presetSpinner = findViewById(R.id.presetSpinner);
      // Copied into a list so the adapter and the spinner listener share the same positions.
      presets = new ArrayList<>();
      for (EqualizerPreset preset : bandSettings.presets) {
        presets.add(preset);
      }

      PresetAdapter presetsAdapter = new PresetAdapter(this, presets);
      presetSpinner.setAdapter(presetsAdapter);
      presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
          // The spinner position indexes the copied list; the manager receives the preset's own
          // presetIndex.
          EqualizerPreset preset = presets.get(position);

          // apply the preset
          EqualizerManager.getInstance(EqualizerActivity.this).usePreset(preset.presetIndex);
          // Settings are read back after usePreset so the sliders show the levels the preset
          // produced.
          applyBandLevels(bandSettings, EqualizerManager.getInstance(EqualizerActivity.this).getSettings());

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });

      // The stored preset value is used directly as the spinner position, so it must match the
      // order of bandSettings.presets.
      presetSpinner.setSelection(EqualizerManager.getInstance(this).getSettings().getPreset());
    }catch(Throwable e) {

      e.printStackTrace();
      Toast.makeText(this, "Error Occured!", Toast.LENGTH_SHORT)
          .show();
      finish();

    }
  }

  @Override
  protected void onDestroy() {
    // Saves only after a manual slider change; a save failure is printed and ignored so
    // destruction still completes.
    if (presetChanged) {
      try {
        EqualizerManager.getInstance(this).saveSettings();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
    super.onDestroy();
  }
}
