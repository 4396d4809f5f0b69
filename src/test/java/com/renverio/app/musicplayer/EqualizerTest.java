package com.renverio.app.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.renverio.app.musicplayer.fragment.EqualizerActivity;
import com.renverio.app.musicplayer.host.ShadowTimedMediaExtractor;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playback2.PlaybackStateMachine.MediaState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Equalizer screen (PLAN 17), opened from the player: bands, presets, saved, applied to the playing audio. */
@Config(shadows = {ShadowTimedMediaExtractor.class, EqualizerTest.DeviceEqualizer.class})
public class EqualizerTest extends PlayerScreen {

    /**
     * The device's equalizer: Robolectric's has 5 bands with a level range of 0..0 and no presets; this one has
     * -15..15 dB and two presets, and records the band levels written to an enabled (playing) equalizer.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        static final String[] NAMES = {"Rock", "Treble"};
        static final short[][] LEVELS = {{300, 0, -300, 0, 300}, {-600, -300, 0, 300, 600}};
        static final Map<Integer, Short> playingLevels = new HashMap<>();
        private short preset = -1;
        private boolean enabled;

        private static Optional<ByteBuffer> shorts(short... values) {
            ByteBuffer b = ByteBuffer.allocate(values.length * 2).order(ByteOrder.nativeOrder());
            for (short v : values) b.putShort(v);
            b.rewind();
            return Optional.of(b);
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
            int arg = p.limit() >= 8 ? p.getInt(4) : 0;
            switch (p.getInt(0)) {
                case Equalizer.PARAM_LEVEL_RANGE: return shorts((short) -1500, (short) 1500);
                case Equalizer.PARAM_CENTER_FREQ: return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(new int[]{60000, 230000, 910000, 3600000, 14000000}[arg])));
                case Equalizer.PARAM_GET_NUM_OF_PRESETS: return shorts((short) NAMES.length);
                case Equalizer.PARAM_GET_PRESET_NAME: return Optional.of(ByteBuffer.wrap(Arrays.copyOf(NAMES[arg].getBytes(), 32)));
                case Equalizer.PARAM_CURRENT_PRESET: return shorts(preset);
                case Equalizer.PARAM_BAND_LEVEL: return shorts(preset < 0 ? 0 : LEVELS[preset][arg]);
            }
            return super.getDefaultParameter(param);
        }

        @Override
        @Implementation
        protected int native_setEnabled(boolean enabled) {
            this.enabled = enabled;
            return super.native_setEnabled(enabled);
        }

        @Override
        @Implementation
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
            short v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
            if (p.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
                // A device applies the preset's levels: drop levels written before.
                preset = v;
                ((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(this, "parameters")).clear();
                return 0;
            }
            if (p.getInt(0) == Equalizer.PARAM_BAND_LEVEL && enabled) playingLevels.put(p.getInt(4), v);
            return super.native_setParameter(psize, param, vsize, value);
        }
    }

    private ActivityController<EqualizerActivity> openEqualizer() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<EqualizerActivity> eq = Robolectric.buildActivity(EqualizerActivity.class, intent).setup();
        idle();
        return eq;
    }

    private static SeekBar band(EqualizerActivity eq, int band) {
        LinearLayout bands = eq.findViewById(R.id.equalizerLayout);
        return find(bands.getChildAt(band * 2 + 1), SeekBar.class);
    }

    @Test
    public void bandsAndPresetsSavedAndAppliedToThePlayingAudio() throws Exception {
        openPlayer(NIGHT_WALK);
        player.findViewById(R.id.btnEqualizer).performClick();
        ActivityController<EqualizerActivity> eq = openEqualizer();
        Spinner presets = eq.get().findViewById(R.id.presetSpinner);
        assertEquals(3, presets.getCount());
        assertEquals("Custom", presets.getItemAtPosition(2).toString());
        assertEquals("Rock", presets.getSelectedItem().toString());
        assertEquals(3000, band(eq.get(), 0).getMax());
        assertEquals(1500 + 300, band(eq.get(), 0).getProgress());

        presets.setSelection(1);
        idle();
        assertEquals(1500 - 600, band(eq.get(), 0).getProgress());
        assertEquals(1500 + 600, band(eq.get(), 4).getProgress());

        band(eq.get(), 2).setProgress(1500 + 900);
        idle();
        assertEquals("moving a band selects Custom", 2, presets.getSelectedItemPosition());
        eq.pause().stop().destroy();

        SharedPreferences prefs = app.getSharedPreferences("HMEDIA", 0);
        assertEquals(900, prefs.getInt("EQ_LEVELS_2", 0));
        assertEquals(-600, prefs.getInt("EQ_LEVELS_0", 0));
        assertEquals(2, prefs.getInt("EQ_PRESET_SEL", 0));

        // Opened again from the more menu: the kept levels.
        moreMenu();
        popupChoose(R.id.menu_equalizer);
        eq = openEqualizer();
        assertEquals(2, ((Spinner) eq.get().findViewById(R.id.presetSpinner)).getSelectedItemPosition());
        assertEquals(1500 + 900, band(eq.get(), 2).getProgress());
        eq.pause().stop().destroy();

        // Stopped and played again: the equalizer on the new audio track gets the kept levels.
        player.findViewById(R.id.stopButton).performClick();
        deliverServiceIntents();
        assertTrue(idleUntil(() -> NowPlaying.getInstance().playState == MediaState.MEDIA_STATE_STOP, 20000));
        DeviceEqualizer.playingLevels.clear();
        HMediaService.sendJustPlay(app);
        deliverServiceIntents();
        assertTrue(idleUntil(() -> DeviceEqualizer.playingLevels.size() == 5, 20000));
        assertEquals(Short.valueOf((short) 900), DeviceEqualizer.playingLevels.get(2));
        assertEquals(Short.valueOf((short) 600), DeviceEqualizer.playingLevels.get(4));
    }
}
