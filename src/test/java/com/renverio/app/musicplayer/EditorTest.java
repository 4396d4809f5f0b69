package com.renverio.app.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.settings3.PrefsHelper;
import com.renverio.app.musicplayer.v2.repeatedit.SoundEditActivity;
import com.renverio.app.musicplayer.v2.repeatedit.repeatmode.RepeatModeDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The repeat-part editor opened from a song row, its waveform and the A/B controls. */
public class EditorTest extends HostTest {

    static ServiceController<HMediaService> service;
    static int startId;

    /** A real tap (down + up) at the view's centre, sent through its window as a finger would. */
    static void tap(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        touch(v.getRootView(), loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 2f, loc[0] + v.getWidth() / 2f);
    }

    /** Down at (x, y), a move to x2 and up there, in root coordinates. */
    static void touch(View root, float x, float y, float x2) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y, 0));
        idle();
    }

    /** Runs the started service intents through the one playback service, as the system would. */
    static void pump() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(HMediaService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
            idle();
        }
    }

    /** MainActivity, the song row's Menu, then "Edit repeat part"; returns the main activity. */
    static MainActivity clickEditRepeat(String title) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        View root = main.get().getWindow().getDecorView();
        View row = (View) findText(root, title).getParent().getParent();
        tap(row.findViewById(R.id.btnSettings));
        tap(findText(root, "Edit repeat part"));
        return main.get();
    }

    /** Follows the started editor intent; waits for the waveform and presses Play (the song's duration comes with it). */
    /** Ends the editor's playback and its decoder, so no thread of this test writes into the next one's NowPlaying. */
    @org.junit.After
    public void stopPlayback() throws InterruptedException {
        endPlayback();
    }

    static void endPlayback() throws InterruptedException {
        if (service == null) return;
        HMediaService.sendClose(RuntimeEnvironment.getApplication());
        pump();
        idleUntil(() -> NowPlaying.getInstance().playState == com.renverio.app.musicplayer.playback2.PlaybackStateMachine.MediaState.MEDIA_STATE_STOP, 20000);
        service.destroy();
        service = null;
    }

    static SoundEditActivity startEditor() throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SoundEditActivity.class.getName(), intent.getComponent().getClassName());
        service = null;
        SoundEditActivity ed = Robolectric.buildActivity(SoundEditActivity.class, intent).setup().get();
        pump();
        if (intent.getBooleanExtra("key_show_wave_form_edit_activity", false)) {
            assertTrue("waveform loaded", idleUntil(() -> ed.getPendingSong() != null && !progressShowing(), 20000));
        }
        ed.findViewById(R.id.playPauseButton).performClick();
        pump();
        assertTrue(idleUntil(() -> NowPlaying.getInstance().duration > 0, 20000));
        ed.findViewById(R.id.playPauseButton).performClick();
        pump();
        return ed;
    }

    static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    static String text(SoundEditActivity ed, int id) {
        return ((TextView) ed.findViewById(id)).getText().toString();
    }

    /** The chooser opens the editor in the picked mode; a remembered choice skips it next time. */
    @Test
    public void modeChooserOpensEditorAndRemembersChoice() {
        clickEditRepeat("Morning Scale");
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof RepeatModeDialog && chooser.isShowing());
        chooser.findViewById(R.id.btn_simple_mode).performClick();   // not remembered
        Intent simple = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertFalse(simple.getBooleanExtra("key_show_wave_form_edit_activity", true));
        assertEquals(songs.size() > 0, simple.getLongExtra("SONG_ID", -1) > 0);

        MainActivity main = clickEditRepeat("Morning Scale");
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame("asked again", chooser, again);
        ((CheckBox) again.findViewById(R.id.check_box_remember_choice)).setChecked(true);
        again.findViewById(R.id.btn_advance_mode).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBooleanExtra("key_show_wave_form_edit_activity", false));
        assertEquals(1, PrefsHelper.getInt(main, "Edit_activity_Editor_Selected_key", 0));

        clickEditRepeat("Morning Scale");
        assertSame("no chooser once remembered", again, ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBooleanExtra("key_show_wave_form_edit_activity", false));
    }

    /** The waveform loads behind a progress dialog, zooms, and A/B follow drags in its top and bottom bands. */
    @Test
    public void waveformLoadsZoomsAndDragsMarkers() throws Exception {
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "Edit_activity_Editor_Selected_key", 1);
        clickEditRepeat("Morning Scale");
        SoundEditActivity ed = startEditor();
        boolean shown = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) shown |= d instanceof ProgressDialog;
        assertTrue("progress dialog", shown);
        int points = ed.getPendingSong().getSampleCount();
        assertTrue("one point per 10 ms of 3 s: " + points, points >= 295 && points <= 305);
        float loudest = 0;
        for (int i = 0; i < points; i++) loudest = Math.max(loudest, ed.getPendingSong().getRawSample(i));
        assertTrue("the waveform holds the sound", loudest > 1000);

        int full = ed.getPendingSong().getScaledCount();
        ed.findViewById(R.id.zoomOutBtn).performClick();
        int out = ed.getPendingSong().getScaledCount();
        ed.findViewById(R.id.zoomInBtn).performClick();
        assertTrue(out < full);
        assertEquals(full, ed.getPendingSong().getScaledCount());

        View wave = ed.findViewById(R.id.wave_form_view);
        int[] loc = new int[2];
        wave.getLocationOnScreen(loc);
        NowPlaying np = NowPlaying.getInstance();
        // A drag in the top band with B unset moves A to where the finger is lifted.
        touch(wave.getRootView(), loc[0] + 10, loc[1] + 5, loc[0] + wave.getWidth() / 3f);
        pump();
        long a = np.seekRange.startUs;
        assertTrue("A dragged: " + a, a > 0);
        touch(wave.getRootView(), loc[0] + 10, loc[1] + wave.getHeight() - 5, loc[0] + wave.getWidth() * 2 / 3f);
        pump();
        assertTrue("B dragged after A: " + np.seekRange.endUs, np.seekRange.endUs > a);
        assertEquals(a, np.seekRange.startUs);
        assertFalse(text(ed, R.id.textTimeB).isEmpty());

        // Hidden and shown again from the View menu, the waveform keeps the markers just dragged.
        int markerB = ReflectionHelpers.getField(wave, "markerB");
        for (int i = 0; i < 2; i++) {
            tap(findText(ed.getWindow().getDecorView(), "View"));
            popupChoose(R.id.show_wave_form_view);
        }
        assertEquals(View.VISIBLE, wave.getVisibility());
        assertEquals(markerB, (int) ReflectionHelpers.getField(wave, "markerB"));
    }

    /** Leaving the editor before its waveform has loaded: the late result finds the screen gone. */
    @Test
    public void leavingBeforeTheWaveformLoads() throws Exception {
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "Edit_activity_Editor_Selected_key", 1);
        clickEditRepeat("Morning Scale");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<SoundEditActivity> ed = Robolectric.buildActivity(SoundEditActivity.class, intent).create().start().resume();
        ed.pause().stop().destroy();
        assertTrue(idleUntil(() -> ed.get().getPendingSong() != null, 20000));
        Thread.sleep(100);
        idle();
    }

    /** A tap in the waveform's middle band seeks there; a drag there scrolls it; the auto-scroll box brings the
     *  playhead back, only once 3 s have passed since the last touch. */
    @Test
    public void waveformTapSeeksAndAutoScrollWaitsAfterTouch() throws Exception {
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "Edit_activity_Editor_Selected_key", 1);
        clickEditRepeat("Morning Scale");
        SoundEditActivity ed = startEditor();
        View wave = ed.findViewById(R.id.wave_form_view);
        assertTrue("3 s fit the width", wave.getWidth() > ed.getPendingSong().getScaledCount());
        int[] loc = new int[2];
        wave.getLocationOnScreen(loc);
        float mid = loc[1] + wave.getHeight() / 2f, x = loc[0] + 150;
        touch(wave.getRootView(), x, mid, x);                  // column 150: 1.5 s
        Intent seek = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.renverio.seek", seek.getAction());
        assertEquals(1_500_000, seek.getLongExtra("SEEKTO", -1), 20_000);

        View root = wave.getRootView();                        // drag left by 100 px, held still before lifting (no fling)
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, mid, 0));
        for (int i = 1; i <= 5; i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - 20 * i, mid, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x - 100, mid, 0));
        idle();
        int scrolled = ReflectionHelpers.getField(wave, "scrollX");
        assertTrue("dragged: " + scrolled, scrolled > 50);
        NowPlaying np = NowPlaying.getInstance();
        np.updateProgress(1_150_000, np.duration);
        assertEquals("no auto-scroll right after a touch", scrolled, (int) ReflectionHelpers.getField(wave, "scrollX"));
        CheckBox box = ed.findViewById(R.id.checkBoxAutoScroll);
        box.performClick();
        assertEquals(0, PrefsHelper.getInt(ed, "AUTO_SCROLL_IN_WAVEFORM", 1));
        Thread.sleep(3100);
        np.updateProgress(1_250_000, np.duration);
        assertEquals("box off", scrolled, (int) ReflectionHelpers.getField(wave, "scrollX"));
        box.performClick();
        np.updateProgress(1_350_000, np.duration);
        assertEquals("scrolled back to show the whole song", 0, (int) ReflectionHelpers.getField(wave, "scrollX"));
    }

    /** Set A / Set B, typed times, B := A, A := B, clear, and the +-seconds jumps. */
    @Test
    public void abButtonsTypedTimesSwapClearAndJumps() throws Exception {
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "Edit_activity_Editor_Selected_key", 2);
        clickEditRepeat("Plucked String");
        SoundEditActivity ed = startEditor();
        NowPlaying np = NowPlaying.getInstance();
        ed.findViewById(R.id.leftMarker).performClick();
        pump();
        assertEquals(np.progress, np.seekRange.startUs);

        ed.findViewById(R.id.textTime).performClick();
        Dialog typed = ShadowDialog.getLatestDialog();
        View b = typed.findViewById(R.id.time_b_part);
        b.findViewById(R.id.plus_Sec).performClick();
        b.findViewById(R.id.plus_Sec).performClick();
        b.findViewById(R.id.min_Sec).performClick();
        View a = typed.findViewById(R.id.time_a_part);
        a.findViewById(R.id.min_Sec).performClick();           // clamped at 0
        typed.dismiss();
        pump();
        assertEquals(0, np.seekRange.startUs);
        assertEquals(1_000_000, np.seekRange.endUs);
        assertEquals("00:01:00", text(ed, R.id.textTimeB));   // min:s:hundredths

        ed.findViewById(R.id.setEndAsStart).performClick();   // A := B, B := end of song
        pump();
        assertEquals(1_000_000, np.seekRange.startUs);
        assertEquals(np.duration, np.seekRange.endUs);
        ed.findViewById(R.id.setStartAsEnd).performClick();   // B := A, A := 0
        pump();
        assertEquals(0, np.seekRange.startUs);
        assertEquals(1_000_000, np.seekRange.endUs);

        ed.findViewById(R.id.clearRepeat).performClick();
        pump();
        assertEquals(-1, np.seekRange.startUs);
        assertEquals(-1, np.seekRange.endUs);

        long before = np.progress;
        ed.findViewById(R.id._2ff).performClick();
        Intent seek = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.renverio.seek", seek.getAction());
        assertEquals(before + 2_000_000, seek.getLongExtra("SEEKTO", -1), 150_000);
        ed.findViewById(R.id._10ff).performClick();            // past the end: dropped
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
