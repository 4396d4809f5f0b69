/*
 * Drives the player screen under Robolectric as a user would and checks its extras: the volume
 * popup, the song info dialog, the lyrics panel and its ID3 editor, the album art override through
 * pick and crop, and the sleep timer. The PlayerScreen base sets repeat-one, taps a song in the
 * main list, starts HMediaService itself from the recorded start intent, waits until NowPlaying is
 * ready with that title, and then opens PlayerActivity from the mini player. Later service intents
 * are not delivered on their own; deliverServiceIntents passes them to the built service, and
 * teardown sends close and waits for STOP. Results are read back from system shadows, activity
 * results, the database and the written file.
 */
package com.renverio.app.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mpatric.mp3agic.Mp3File;
import com.renverio.app.musicplayer.database.repeat.AlbumImageOverrideDao;
import com.renverio.app.musicplayer.host.HostMedia;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playback2.PlaybackStateMachine.MediaState;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

/** Player screen extras: volume popup, song info, lyrics, album art override, sleep timer. */
public class PlayerExtrasTest extends PlayerScreen {

    @Test
    public void volumePopupSetsMusicVolumeAndSongInfoShowsTheSong() throws Exception {
        openPlayer(NIGHT_WALK);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 2 lets the later check show that the bar is filled from the stream's current
        // volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);

        player.findViewById(R.id.btnVolume).performClick();
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        SeekBar bar = popup.getContentView().findViewById(R.id.volumeSeekBar);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(2, bar.getProgress());
        // No idle comes before the next check, so the volume must change within the seek bar's
        // change callback.
        bar.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Robolectric's SystemClock.sleep moves the clock 2.1 s, which is past the popup's 2 s
        // close delay; the idle that follows runs the posted dismiss.
        SystemClock.sleep(2100);
        idle();
        assertFalse("closes itself after 2 s", popup.isShowing());

        player.findViewById(R.id.btn_song_info).performClick();
        idle();
        android.app.Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String text = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        // The message is checked for the file name and for the sample's tag strings, so both the
        // file and its tags are shown.
        assertTrue(text, text.contains(songs.get(NIGHT_WALK).file.getName()));
        assertTrue(text, text.contains("Night Walk") && text.contains("Sample Trio"));
    }

    @Test
    public void lyricsShownSizedHiddenAndEditedIntoTheId3Tag() throws Exception {
        openPlayer(NIGHT_WALK);
        View container = player.findViewById(R.id.lyrics_container);
        TextView lyrics = player.findViewById(R.id.text_lyrics);
        assertTrue(container.isShown());
        assertTrue(lyrics.getText().toString().startsWith("Walking down the quiet street"));
        long t = SystemClock.uptimeMillis();
        // Returning false means the listener does not consume the down event, so the TextView's
        // own handling, such as selection, still gets the touch.
        assertFalse("the text takes its own touches (select)", shadowOf(lyrics).getOnTouchListener().onTouch(lyrics, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0)));

        float size = lyrics.getTextSize();
        player.findViewById(R.id.lyrics_text_size).performClick();
        // The expected size is 18 sp converted with the display metrics and compared within 0.01
        // px; the next check shows the click grew the text.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, app.getResources().getDisplayMetrics()), lyrics.getTextSize(), 0.01);
        assertTrue(lyrics.getTextSize() > size);

        // Closing hides the panel and shows the show_lyrics button in its place; tapping that
        // button brings the panel back.
        player.findViewById(R.id.close_lyrics).performClick();
        assertFalse(container.isShown());
        assertTrue(player.findViewById(R.id.show_lyrics).isShown());
        player.findViewById(R.id.show_lyrics).performClick();
        assertTrue(container.isShown());

        moreMenu();
        popupChoose(R.id.menu_edit_lyrics);
        AlertDialog editor = latestDialog();
        EditText box = find(editor.getWindow().getDecorView(), EditText.class);
        assertTrue(box.getText().toString().startsWith("Walking down the quiet street"));
        box.setText("New words\nsecond line");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The tag is read from NowPlaying's path, while the last check reads the copy in
        // HostMedia.musicDir(), so the edit reaches the playing file only; the title check shows
        // other frames survive the rewrite.
        Mp3File written = new Mp3File(new File(NowPlaying.getInstance().path));
        assertEquals("New words\nsecond line", written.getId3v2Tag().getLyrics());
        assertEquals("Night Walk", written.getId3v2Tag().getTitle());
        assertEquals("New words\nsecond line", lyrics.getText().toString());
        assertTrue("the music folder itself is left alone", new Mp3File(new File(HostMedia.musicDir(), songs.get(NIGHT_WALK).file.getName()))
                .getId3v2Tag().getLyrics().startsWith("Walking down the quiet street"));
    }

    @Test
    public void lyricsPanelAndEditorOnlyForMp3WithLyrics() throws Exception {
        // The assertion message names MORNING_SCALE as a WAV, so this test covers the case with no
        // lyrics: no panel, no show button, and a hidden editor item.
        openPlayer(MORNING_SCALE);
        assertFalse(player.findViewById(R.id.lyrics_container).isShown());
        assertFalse(player.findViewById(R.id.show_lyrics).isShown());
        assertFalse("a WAV gets no lyrics editor", moreMenu().getMenu().findItem(R.id.menu_edit_lyrics).isVisible());
    }

    @Test
    public void albumArtReplacedThroughCropAndRestored() throws Exception {
        openPlayer(NIGHT_WALK);
        // The override is keyed by NowPlaying's albumId. It is read before the change so that the
        // lookups after the crop use the same key.
        long albumKey = NowPlaying.getInstance().albumId;
        // moreMenu is opened again after this check because that popup was only inspected and no
        // item was chosen.
        assertFalse(moreMenu().getMenu().findItem(R.id.menu_restore_image).isVisible());
        moreMenu();
        popupChoose(R.id.menu_change_image);

        ShadowActivity shadow = shadowOf(player);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File image = new File(app.getCacheDir(), "picked.png");
        // An 800x600 image is not square, so the later width == height wait shows that the cropped
        // output, not the raw pick, reached the view.
        Bitmap picked = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picked.eraseColor(0xffff0000);
        try (FileOutputStream out = new FileOutputStream(image)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked file's Uri comes back as the pick result, and the player must answer it by
        // starting a crop request.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // The cropper is only created, and the test expects it to set RESULT_OK by then; its code
        // and intent are handed back to the player the way the system would.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();

        String path = AlbumImageOverrideDao.getOverridePath(app, albumKey);
        assertEquals(AlbumImageOverrideDao.getAlbumImageFile(app, albumKey).getPath(), path);
        ImageView art = player.findViewById(R.id.imageAlbumImage);
        // The wait runs until a square bitmap is shown, and each pass also idles the looper.
        assertTrue(idleUntil(() -> art.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == ((BitmapDrawable) art.getDrawable()).getBitmap().getHeight(), 20000));

        moreMenu();
        popupChoose(R.id.menu_restore_image);
        assertNull(AlbumImageOverrideDao.getOverridePath(app, albumKey));
        // Restoring deletes the saved image file as well as the stored path.
        assertFalse(new File(path).exists());
        assertFalse(moreMenu().getMenu().findItem(R.id.menu_restore_image).isVisible());
    }

    @Test
    public void albumArtPickBackedOutOrCropCancelledSavesNothing() throws Exception {
        openPlayer(NIGHT_WALK);
        long albumKey = NowPlaying.getInstance().albumId;
        moreMenu();
        popupChoose(R.id.menu_change_image);
        ShadowActivity shadow = shadowOf(player);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // This drains every activity started after the cancelled pick and checks that none of them
        // is a crop request.
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            assertNotEquals("no crop without a picked image", UCrop.REQUEST_CROP, next.requestCode);
        }

        // The Uri points at a file that was never written, and the activity started after it is
        // cancelled as the crop; either way no override may be stored.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "x.png"))));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(AlbumImageOverrideDao.getOverridePath(app, albumKey));
    }

    @Test
    public void sleepTimerSetFromDialogStopsPlaybackWhenItFires() throws Exception {
        openPlayer(NIGHT_WALK);
        moreMenu();
        popupChoose(R.id.menu_alarm_register);
        AlertDialog dialog = latestDialog();
        NumberPicker minutes = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        minutes.setValue(10);
        long before = System.currentTimeMillis();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The click was set to 10 minutes, and the trigger is accepted from 9 to 11 minutes after
        // the time taken just before it.
        assertTrue(alarm.getTriggerAtMs() >= before + 9 * 60_000 && alarm.getTriggerAtMs() <= before + 11 * 60_000);
        PopupMenu menu = moreMenu();
        // While an alarm is set, the menu offers clear instead of register.
        assertFalse(menu.getMenu().findItem(R.id.menu_alarm_register).isVisible());
        assertTrue(menu.getMenu().findItem(R.id.menu_clear_sleep_alarm_registered).isVisible());

        // The alarm goes off: its receiver sends the service the stop command.
        deliverServiceIntents();
        alarms.fireAlarm(alarm);
        idle();
        // The service intents were drained just before the alarm fired, so this one is the intent
        // the alarm's receiver started.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.renverio.close", stop.getAction());
        service.get().onStartCommand(stop, 0, 3);
        NowPlaying np = NowPlaying.getInstance();
        assertTrue(idleUntil(() -> np.playState == MediaState.MEDIA_STATE_STOP, 20000));
        // Once playback stops, register is offered again.
        assertTrue(moreMenu().getMenu().findItem(R.id.menu_alarm_register).isVisible());
    }

    @Test
    public void sleepTimerClearedOrDialogCancelled() throws Exception {
        openPlayer(NIGHT_WALK);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        moreMenu();
        popupChoose(R.id.menu_alarm_register);
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull("cancelled dialog sets nothing", alarms.peekNextScheduledAlarm());

        moreMenu();
        popupChoose(R.id.menu_alarm_register);
        // The picker is left at its default value here; only the existence of an alarm is checked.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
        moreMenu();
        popupChoose(R.id.menu_clear_sleep_alarm_registered);
        // Clearing must remove the alarm from AlarmManager, not only change the menu.
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(moreMenu().getMenu().findItem(R.id.menu_alarm_register).isVisible());
    }
}

/** The way to the player screen as the user takes it, shared by PlayerExtrasTest and EqualizerTest. */
abstract class PlayerScreen extends HostTest {

    /**
     * Indexes into HostTest's songs list. NIGHT_WALK is used as the MP3 that carries lyrics, and
     * MORNING_SCALE as a WAV.
     */
    protected static final int CITY_LIGHTS = 0, MORNING_SCALE = 1, NIGHT_WALK = 2;

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until openPlayer runs; stopPlayback treats null as nothing started.
     */
    protected ServiceController<HMediaService> service;
    protected PlayerActivity player;

    /** With repeat-one, taps the song in the main list and, once it is the current song, opens the player from the mini player. */
    protected PlayerActivity openPlayer(int song) throws Exception {
        // The user has chosen repeat-one (type 2, as the order button sets it), so the 3 s song stays while the steps run.
        app.getSharedPreferences("HMEDIA", 0).edit().putInt("KEY_PLAY_TYPE", 2).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        String title = songs.get(song).values.getAsString(MediaStore.Audio.Media.TITLE);
        tap(main.get().getWindow().getDecorView(), title);
        // The tap only records a service start. Building the service with that intent and calling
        // startCommand(0, 1) creates and starts it in place of the system.
        service = Robolectric.buildService(HMediaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NowPlaying np = NowPlaying.getInstance();
        // The failure message shows the title and state reached when the 20 s wait ran out.
        assertTrue(np.title + " " + np.playState, idleUntil(() -> np.ready && title.equals(np.title), 20000));
        main.get().findViewById(R.id.miniPlayController).performClick();
        // The mini player click only records an activity start; the player is built from that
        // intent, so it opens with whatever extras the app put there.
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        return player;
    }

    /** Stops the playback the test started: the sandbox keeps the player's singletons for the next test. */
    @After
    public void stopPlayback() throws Exception {
        // Tests that never called openPlayer have no service to close.
        if (service == null) return;
        HMediaService.sendClose(app);
        deliverServiceIntents();
        NowPlaying np = NowPlaying.getInstance();
        // The result of the wait is not checked, so teardown goes on after 20 s even if STOP was
        // not reached.
        idleUntil(() -> np.playState == MediaState.MEDIA_STATE_STOP, 20000);
        idle();
    }

    /** Hands the intents started for HMediaService to the running service, as the system would. */
    protected void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every intent gets start id 2. The idle after each one lets the work the service
            // posted run before the next intent.
            service.get().onStartCommand(intent, 0, 2);
            idle();
        }
    }

    /** Opens the player's more menu (the header's right menu button). */
    protected PopupMenu moreMenu() {
        player.findViewById(R.id.rightMenu).performClick();
        idle();
        // This returns the latest popup Robolectric recorded. Callers open the menu again to see
        // item visibility after a change.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

}
