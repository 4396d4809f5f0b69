package com.renverio.app.musicplayer;

import static com.renverio.app.musicplayer.PlaybackTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.playback.PlaybackManager;
import com.renverio.app.musicplayer.playback2.PlaybackStateMachine.MediaState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The player screen (PlayerActivity + SongPlayerFragment) opened from the mini player while a song plays. */
public class PlayerScreenTest extends HostTest {

    private List<String> titles;

    @Before
    public void fresh() {
        freshProcess();
    }

    @After
    public void stop() throws InterruptedException {
        stopPlayback();
    }

    /** Plays the first row from the main list and opens the player by tapping the mini player. */
    private View openPlayer() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        titles = playFromList(main, songs, 0);
        miniPlayer(main.get().getWindow().getDecorView()).performClick();
        Intent open = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, open).setup();
        idle();
        return player.get().getWindow().getDecorView();
    }

    private static View miniPlayer(View v) {
        if (v instanceof MiniPlayer) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = miniPlayer(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A user's touch on the button. */
    private static void click(View root, int id) throws InterruptedException {
        tap(root.findViewById(id));
        waitFor(() -> true, 10);
    }

    /** Presses a hold button: down, held for the time given on the main looper, up. */
    private static void press(View button, long holdMs) throws InterruptedException {
        long t = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        if (holdMs > 0) org.robolectric.shadows.ShadowLooper.idleMainLooper(holdMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        follow();
    }

    /** The value popup shown last (repeat, delay, speed, pitch): clicks one of its step buttons. */
    private static void popupStep(int id) {
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("value popup", popup);
        popup.getContentView().findViewById(id).performClick();
        popup.dismiss();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Play/pause, next, prev, hold = fast forward/rewind, the seek bar, stop. */
    @Test
    public void playerButtonsAndSeekBar() throws Exception {
        // repeat one, so the songs do not move on by themselves while the steps run (next/prev still move)
        com.renverio.app.musicplayer.settings3.PrefsHelper.putInt(app(), "KEY_PLAY_TYPE", 2);
        View root = openPlayer();
        assertEquals(titles.get(0), text(root, R.id.textTitle));
        assertTrue("pause icon while playing", root.findViewById(R.id.imgPause).isShown());

        click(root, R.id.playPauseButton);
        assertTrue(waitFor(() -> np().playState == MediaState.MEDIA_STATE_PAUSE, 20000));
        assertTrue("play icon while paused", root.findViewById(R.id.imgPlay).isShown());
        click(root, R.id.playPauseButton);
        assertTrue(waitFor(() -> np().playState == MediaState.MEDIA_STATE_PLAY, 20000));

        press(root.findViewById(R.id.nextSong), 0);
        assertTrue(waitFor(() -> titles.get(1).equals(np().title), 20000));
        assertTrue("the screen follows", waitFor(() -> titles.get(1).equals(text(root, R.id.textTitle)), 20000));
        press(root.findViewById(R.id.prevSong), 0);
        assertTrue(waitFor(() -> titles.get(0).equals(np().title), 20000));
        assertTrue("the new song's decoder runs", waitFor(() -> np().progress > 0, 20000)); // a pause during the switch is not taken

        click(root, R.id.playPauseButton); // pause, so positions hold still
        assertTrue(waitFor(() -> np().playState == MediaState.MEDIA_STATE_PAUSE, 20000));
        long before = np().progress;
        press(root.findViewById(R.id.nextSong), 350); // hold: +2 s
        click(root, R.id.playPauseButton);
        assertTrue("fast forward", waitFor(() -> np().progress >= before + 1_900_000, 20000));
        click(root, R.id.playPauseButton);
        assertTrue(waitFor(() -> np().playState == MediaState.MEDIA_STATE_PAUSE, 20000));
        long ahead = np().progress;
        press(root.findViewById(R.id.prevSong), 350); // hold: -2 s
        click(root, R.id.playPauseButton);
        assertTrue("fast rewind", waitFor(() -> np().progress < ahead - 1_500_000, 20000));

        SeekBar bar = root.findViewById(R.id.seekBar);
        bar.setProgress(25); // 2.5 s
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue("seek bar", waitFor(() -> np().progress >= 2_400_000 && titles.get(0).equals(np().title), 20000));
        assertTrue(waitFor(() -> text(root, R.id.textPlayingTime).equals("00:02"), 20000));

        // a hold that a parent takes over (cancel) stops stepping and lets the button go
        View next = root.findViewById(R.id.nextSong);
        long t = android.os.SystemClock.uptimeMillis();
        next.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(350, java.util.concurrent.TimeUnit.MILLISECONDS);
        next.dispatchTouchEvent(MotionEvent.obtain(t, t + 360, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        follow();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull("no fast forward after the cancel", shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(next.isPressed());

        click(root, R.id.stopButton);
        assertTrue(waitFor(() -> np().playState == MediaState.MEDIA_STATE_STOP, 20000));
        assertTrue(root.findViewById(R.id.imgPlay).isShown());
    }

    /** Speed and pitch popups reach the AudioTrack's PlaybackParams; order, repeat and delay show what was set. */
    @Test
    public void speedPitchOrderRepeatDelay() throws Exception {
        View root = openPlayer();
        click(root, R.id.btnPlaySpeed);
        popupStep(R.id.plusOne);
        assertTrue("speed 1.1 reaches the AudioTrack", waitFor(() -> track.getPlaybackParams() != null && track.getPlaybackParams().getSpeed() == 1.1f, 20000));
        assertTrue(text(root, R.id.btnPlaySpeed).contains("1.1"));
        assertEquals("the controls row follows", "1.1", text(root.findViewById(R.id.media_controller), R.id.textSpeed));
        click(root, R.id.btnPlayPitch);
        popupStep(R.id.plusMore);
        assertTrue("pitch 1.3 reaches the AudioTrack", waitFor(() -> Math.abs(track.getPlaybackParams().getPitch() - 1.3f) < 1e-4, 20000));
        assertTrue(text(root, R.id.btnPlayPitch).contains("1.3"));

        click(root, R.id.playingOrder); // sequential -> repeat one
        assertTrue(root.findViewById(R.id.imageRepeatOne).isShown());
        // the playing song has its own count (set in the Now playing list); the popup starts from the shown one
        PlaybackManager.Player queue = PlaybackManager.getInstance(app()).getPlayer();
        queue.setTrackRepeatCount(queue.getTrack(0), 5);
        click(root, R.id.btnRepeat);
        popupStep(R.id.plusOne);
        assertEquals("2", text(root, R.id.textRepeatCount));
        queue.setTrackRepeatCount(queue.getTrack(0), -1);
        click(root, R.id.btnDelay);
        popupStep(R.id.plusOne);
        assertEquals("1", text(root, R.id.textDelayTime));

        // repeat one: the song starts over at its end instead of moving on, after the 1 s delay
        String playing = np().title;
        SeekBar bar = root.findViewById(R.id.seekBar);
        bar.setProgress(bar.getMax() - 3);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(waitFor(() -> np().progress > 2_000_000, 20000));
        assertTrue("starts over", waitFor(() -> np().progress < 1_000_000, 20000));
        assertEquals("the same song", playing, np().title);

        click(root, R.id.playingOrder); // repeat one -> shuffle
        assertTrue(root.findViewById(R.id.imageShuffle).isShown());
        click(root, R.id.playingOrder); // shuffle -> sequential
        assertTrue(root.findViewById(R.id.imageSequential).isShown());
    }

    /** The parts drawer lists the playing song's parts; a tap plays that part's range. */
    @Test
    public void partsDrawerPlaysTappedPart() throws Exception {
        // repeat one, so the song does not move on by itself before the drawer lists its parts
        com.renverio.app.musicplayer.settings3.PrefsHelper.putInt(app(), "KEY_PLAY_TYPE", 2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        titles = playFromList(main, songs, 0);
        long id = np().id;
        createPart(id, 500_000, 1_000_000, "Intro");
        createPart(id, 2_000_000, 2_500_000, "Chorus");
        View root = Robolectric.buildActivity(PlayerActivity.class).setup().get().getWindow().getDecorView();
        idle();
        click(root, R.id.expand_btn_image);
        androidx.drawerlayout.widget.DrawerLayout drawers = root.findViewById(R.id.drawer);
        // the slide runs from draw passes (computeScroll): draw frames while the clock moves
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40 && !drawers.isDrawerOpen(root.findViewById(R.id.drawer_layout)); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
        assertTrue("drawer opened", drawers.isDrawerOpen(root.findViewById(R.id.drawer_layout)));
        View drawer = root.findViewById(R.id.fragment_container_left);
        assertTrue(waitFor(() -> findText(drawer, "Chorus") != null, 20000));
        tap(drawer, "Chorus");
        assertTrue(waitFor(() -> np().seekRange.startUs == 2_000_000 && np().progress >= 1_800_000, 20000));
        long[] max = {0};
        waitFor(() -> { max[0] = Math.max(max[0], np().progress); return false; }, 1000);
        assertTrue("stays in the part: " + max[0], max[0] < 2_500_000);
    }

    /** The chip opens the playlist dialog when no playlist exists; one created there holds the song and names the chip. */
    @Test
    public void addToPlaylistChip() throws Exception {
        // repeat one, so the song does not move on by itself while the dialogs are open
        com.renverio.app.musicplayer.settings3.PrefsHelper.putInt(app(), "KEY_PLAY_TYPE", 2);
        View root = openPlayer();
        assertEquals(app().getString(R.string.add_to_playlist), text(root, R.id.addToPlayListText));
        click(root, R.id.addToPlaylist);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("playlist dialog", dialog != null && dialog.isShowing());
        dialog.findViewById(R.id.idNewPlaylist).performClick();
        idle();
        Dialog input = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) input).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        dialog.dismiss();
        idle();
        List<String> names = PlaylistDao.getPlaylistNamesForSong(app(), np().id);
        assertEquals(1, names.size());
        assertEquals(names.get(0), text(root, R.id.addToPlayListText));
    }
}

