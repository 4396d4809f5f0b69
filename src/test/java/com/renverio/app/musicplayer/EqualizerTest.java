/*
 * Opens the equalizer from the player and checks how presets and band seek bars map to levels. It
 * then checks that changed levels are stored in the HMEDIA preferences, come back when the screen
 * is reopened from the more menu, and reach the device equalizer of the track played after a stop.
 * Each seek bar shows its level shifted by 1500, so progress 1500 is level 0, and the 3000 maximum
 * covers levels from -1500 to 1500.
 */
package com.renverio.app.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.renverio.app.musicplayer.fragment.EqualizerActivity;
import com.renverio.app.musicplayer.host.DeviceEqualizer;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playback2.PlaybackStateMachine.MediaState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Equalizer screen, opened from the player: bands, presets, saved, applied to the playing audio. */
public class EqualizerTest extends PlayerScreen {

    /**
     * Follows the activity the player just started, failing unless it is EqualizerActivity, and
     * runs it through setup with the main looper idled so the preset spinner and band bars are
     * filled before any check.
     */
    private ActivityController<EqualizerActivity> openEqualizer() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<EqualizerActivity> eq = Robolectric.buildActivity(EqualizerActivity.class, intent).setup();
        idle();
        return eq;
    }

    /**
     * The band bars sit at the odd children of the layout, so band 0 is found under child 1 and
     * band 2 under child 5. Each child is searched for its first SeekBar.
     */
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
        // The Rock preset gives band 0 level 300, shown as progress 1500 + 300 = 1800.
        assertEquals(1500 + 300, band(eq.get(), 0).getProgress());

        presets.setSelection(1);
        idle();
        assertEquals(1500 - 600, band(eq.get(), 0).getProgress());
        assertEquals(1500 + 600, band(eq.get(), 4).getProgress());

        // Progress 2400 stands for level 900, the value expected under EQ_LEVELS_2 further down.
        band(eq.get(), 2).setProgress(1500 + 900);
        idle();
        assertEquals("moving a band selects Custom", 2, presets.getSelectedItemPosition());
        eq.pause().stop().destroy();

        // The preferences hold bare levels, not bar progress. Band 0 keeps -600 from the preset
        // chosen before band 2 was moved.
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
        // Emptied first so that only the levels handed to the new track's equalizer are counted.
        // The wait needs all 5 bands to arrive before their values are checked.
        DeviceEqualizer.playingLevels.clear();
        HMediaService.sendJustPlay(app);
        deliverServiceIntents();
        assertTrue(idleUntil(() -> DeviceEqualizer.playingLevels.size() == 5, 20000));
        assertEquals(Short.valueOf((short) 900), DeviceEqualizer.playingLevels.get(2));
        assertEquals(Short.valueOf((short) 600), DeviceEqualizer.playingLevels.get(4));
    }
}
