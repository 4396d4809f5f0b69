/*
 * Manages one Android Equalizer for playback together with the user's band levels and preset. The
 * singleton loads the saved preset and levels from PreferenceStore when it is built and keeps them
 * in memory as EqualizerSettings. enableEqualizer attaches a live Equalizer to a given audio
 * session and pushes those levels to it. EqualizerInfo describes the device's bands, level range
 * and presets, read from the live equalizer or from a temporary one on a freshly generated
 * session. usePreset and setBandLevel change the settings and, when one exists, the live
 * equalizer; saveSettings writes the settings back, and release drops the live equalizer while the
 * settings remain.
 */
package com.renverio.app.musicplayer.equalizer;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;

import com.renverio.app.musicplayer.PreferenceStore;

public class EqualizerManager {

    public static class EqualizerInfo {

        public final short bands;
        public final short minLevel;
        public final short maxLevel;
        public final int[] centerFrequencies;
        public final EqualizerPreset[] presets;

        public EqualizerInfo(short bands, short minLevel, short maxLevel, int[] centerFrequencies, EqualizerPreset[] presets) {
            this.bands = bands;
            this.minLevel = minLevel;
            this.maxLevel = maxLevel;
            this.centerFrequencies = centerFrequencies;
            this.presets = presets;
        }

        public String formatCenterFrequency(int band) {
            // getCenterFreq reports milliHertz, so dividing by 1000 gives hertz with the fraction
            // dropped: 62500 becomes "62 Hz".
            return (centerFrequencies[band] / 1000) + " Hz";
        }

        public int getLevelRange() {
            // Levels are in millibels; a range of -1500 to 1500 gives 3000.
            return maxLevel - minLevel;
        }

        public String formatMaxLevel() {
            // Millibels divided by 100 give decibels truncated toward zero: both 1500 and 1550
            // give "15 dB".
            return (maxLevel / 100) + " dB";
        }

        public String formatMinLevel() {
            return (minLevel / 100) + " dB";
        }

        public static class EqualizerInfoBuilder {
            private short bands;
            private short minLevel;
            private short maxLevel;
            int[] centerFrequencies;
            public EqualizerPreset[] presets;

            public EqualizerInfo build() {
                return new EqualizerInfo(bands, minLevel, maxLevel, centerFrequencies, presets);
            }

            public void readFrom(Equalizer equalizer) {
                bands = equalizer.getNumberOfBands();

                minLevel = equalizer.getBandLevelRange()[0];
                maxLevel = equalizer.getBandLevelRange()[1];
                centerFrequencies = new int[this.bands];

                for (short i = 0; i < bands; i++) {
                    int centerFrequency = equalizer.getCenterFreq(i);
                    centerFrequencies[i] = centerFrequency;
                }

                short numberOfPresets = equalizer.getNumberOfPresets();
                // The array has one slot more than the device presets, so the trailing Custom
                // entry's presetIndex equals the device preset count. With 5 presets, indices 0 to
                // 4 are built in and 5 is Custom.
                presets = new EqualizerPreset[numberOfPresets + 1];
                for (short i = 0; i < numberOfPresets; i++) {
                    String presetName = equalizer.getPresetName(i);
                    EqualizerPreset preset = new EqualizerManager.EqualizerPreset(presetName, i, false);
                    presets[i] = preset;
                }
                EqualizerPreset customPreset = new EqualizerManager.EqualizerPreset("Custom", (short) numberOfPresets, true);
                presets[numberOfPresets] = customPreset;
            }
        }
    }

    public static class EqualizerSettings {

        private short preset;
        /**
         * Fixed at 20 entries whatever the device has; bands at index 20 or above read as 0, and
         * writes to them are ignored.
         */
        private short[] bandLevels = new short[20];

        public short getBandLevel(int band) {
            if (bandLevels.length <= band) {
                return 0;
            }
            return bandLevels[band];
        }

        public short getPreset() {
            return preset;
        }

        public void setBandLevel(short band, short level) {
            if (bandLevels.length <= band) {
                return;
            }
            bandLevels[band] = level;
        }

        public void setPreset(short preset) {
            this.preset = preset;
        }

        public static class EqualizerSettingsBuilder {
            private short preset;
            private short[] bandLevels;

            public EqualizerSettings build() {
                EqualizerSettings equalizerSettings = new EqualizerSettings();

                // With no loaded array every level stays 0; levels past the 20th are dropped by
                // setBandLevel.
                if (bandLevels != null) {
                    short band = 0;
                    for (short level : bandLevels) {
                        equalizerSettings.setBandLevel(band, level);
                        band++;
                    }
                }
                equalizerSettings.preset = preset;

                return equalizerSettings;
            }

            /**
             * Captures the levels the device holds right now, which after usePreset are that
             * preset's levels.
             */
            public void loadFromEqualizer(Equalizer equalizer) {
                final short bands = equalizer.getNumberOfBands();
                bandLevels = new short[bands];

                for (short band = 0; band < bands; band++) {
                    short level = equalizer.getBandLevel(band);
                    bandLevels[band] = level;
                }

                preset = equalizer.getCurrentPreset();
            }

            public void loadFromPreferences(PreferenceStore preferenceStore) {

                short[] equalizerLevels = preferenceStore.getEqualizerLevels();
                short equalizerPreset = preferenceStore.getEqualizerPreset();

                preset = equalizerPreset;
                bandLevels = equalizerLevels;
            }
        }
    }

    public static class EqualizerPreset {
        public final String name;
        public final short presetIndex;
        public final boolean custom;

        public EqualizerPreset(String name, short presetIndex, boolean custom) {
            this.name = name;
            this.presetIndex = presetIndex;
            this.custom = custom;
        }

        public boolean isCustom() {
            return custom;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static EqualizerManager instance = null;

    private final Context context;
    private Equalizer equalizer;
    private EqualizerSettings settings;

    private EqualizerManager(Context context) {
        this.context = context;

        EqualizerSettings.EqualizerSettingsBuilder builder = new EqualizerSettings.EqualizerSettingsBuilder();
        builder.loadFromPreferences(PreferenceStore.getInstance(context));

        settings = builder.build();
    }

    private Equalizer createEqualizer() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A new session id not tied to any player, so this equalizer serves only to query the
        // device or read preset levels.
        int audioSessionId = audioManager.generateAudioSessionId();
        return new Equalizer(0, audioSessionId);
    }

    //Singleton
    public synchronized static EqualizerManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to the caller,
            // such as an Activity.
            instance = new EqualizerManager(context.getApplicationContext());
        }
        return instance;
    }

    private void applySettings(Equalizer equalizer, EqualizerSettings settings) {
        short numberOfBands = equalizer.getNumberOfBands();

        // Loops over the device's band count, so on a device with more than 20 bands the extra
        // ones are set to 0.
        for (short i = 0; i < numberOfBands; i++) {
            equalizer.setBandLevel(i, settings.getBandLevel(i));
        }
    }

    private void applyPreset(Equalizer equalizer, short presetIndex) {

        EqualizerSettings settings;

        // An index past the last entry throws ArrayIndexOutOfBoundsException; getEqualizerInfo
        // reads the live equalizer, or builds and releases another temporary one.
        if (getEqualizerInfo().presets[presetIndex].isCustom()) {
            // Custom keeps the stored levels as they are and sends nothing to the equalizer.
            settings = this.settings;
        } else {
            // The device applies the preset, then its resulting levels are read back and replace
            // the stored settings, so a later switch to Custom starts from this preset's levels.
            equalizer.usePreset(presetIndex);
            EqualizerSettings.EqualizerSettingsBuilder builder = new EqualizerSettings.EqualizerSettingsBuilder();
            builder.loadFromEqualizer(equalizer);
            settings = builder.build();
            this.settings = settings;
        }
        settings.setPreset(presetIndex);
    }

    public void saveSettings() {
        // Writes the whole 20-entry array and the preset index; changes made without this call
        // live only in memory.
        PreferenceStore.getInstance(context).setEqualizerLevels(settings.bandLevels);
        PreferenceStore.getInstance(context).setEqualizerPreset(settings.getPreset());
    }

    public EqualizerInfo getEqualizerInfo() {
        if (equalizer == null) {
            Equalizer temp = createEqualizer();
            EqualizerInfo.EqualizerInfoBuilder builder = new EqualizerInfo.EqualizerInfoBuilder();
            builder.readFrom(temp);
            EqualizerInfo equalizerInfo = builder.build();
            temp.release();

            return equalizerInfo;
        } else {
            EqualizerInfo.EqualizerInfoBuilder builder = new EqualizerInfo.EqualizerInfoBuilder();
            builder.readFrom(equalizer);
            return builder.build();
        }
    }

    public EqualizerSettings getSettings() {

        return settings;
    }

    public Equalizer enableEqualizer(int audioSessionId) {
        equalizer = new Equalizer(0, audioSessionId);
        equalizer.setEnabled(true);

        // Only the stored levels are sent, band by band; the stored preset index is never passed
        // to the device.
        applySettings(equalizer, settings);

        return equalizer;
    }

    public void release() {
        if (equalizer != null) {
            equalizer.release();
        }
        // Cleared so that getEqualizerInfo and usePreset fall back to temporary equalizers until
        // enableEqualizer is called again.
        equalizer = null;
    }

    public void usePreset(short presetIndex) {
        if (equalizer != null) {
            applyPreset(equalizer, presetIndex);
        } else {
            // Without a live equalizer, the preset is applied to a throwaway one only to read its
            // levels into the settings, which the next enableEqualizer then uses.
            Equalizer temp = createEqualizer();
            applyPreset(temp, presetIndex);
            temp.release();
        }
    }

    /**
     * The second argument is a level in millibels for that band, and the stored preset index is
     * not changed here; a band of 20 or more still reaches the live equalizer even though the
     * settings ignore it.
     */
    public void setBandLevel(short band, short bandLevelRange) {

        if (settings != null) {
            settings.setBandLevel(band, bandLevelRange);
        }

        if (equalizer != null) {
            equalizer.setBandLevel(band, bandLevelRange);
        }
    }
}
