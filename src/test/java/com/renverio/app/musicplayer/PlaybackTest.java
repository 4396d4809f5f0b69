package com.renverio.app.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.library.playlist.PlaybackQueue;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.playback2.NowPlaying;
import com.renverio.app.musicplayer.playback2.PlaybackStateMachine.MediaState;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playback service and engine as the app drives them: decode, queue moves, repeats, notification, focus. */
public class PlaybackTest extends HostTest {

    // ---- helpers shared with PlayerScreenTest ----

    static HMediaService service;
    static int startId;
    /** Bytes written to the latest AudioTrack, and that track (HostMedia paces the writes as a device does). */
    static volatile long written;
    static volatile AudioTrack track;
    static final ShadowAudioTrack.OnAudioDataWrittenListener COUNT = (t, bytes, format) -> {
        if (t != track) { track = t; }
        written += bytes.length;
    };

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Per test: no service yet, nothing written (HostTest starts each test as a fresh process). */
    static void freshProcess() {
        service = null;
        startId = 0;
        written = 0;
        track = null;
        ShadowAudioTrack.addAudioDataListener(COUNT);
    }

    /** Stops playback and waits for the decoder to end, so no thread outlives the test. */
    static void stopPlayback() throws InterruptedException {
        if (service != null) {
            HMediaService.sendClose(app());
            follow();
            idleUntil(() -> NowPlaying.getInstance().playState == MediaState.MEDIA_STATE_STOP, 20000);
            service.onDestroy();
        }
        ShadowAudioTrack.removeAudioDataListener(COUNT);
    }

    /** Delivers the start intents the app sent to HMediaService, creating the service on the first. */
    static void follow() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(HMediaService.class, i).create().get();
            service.onStartCommand(i, 0, ++startId);
        }
    }

    /** Idles the main looper, delivering service intents, until the condition holds. */
    static boolean waitFor(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
        return idleUntil(() -> { follow(); return condition.getAsBoolean(); }, ms);
    }

    static NowPlaying np() {
        return NowPlaying.getInstance();
    }

    /** The titles of the song rows shown in the list holding the view, top to bottom. */
    static List<String> rowTitles(View anyRow) {
        View v = anyRow;
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        ViewGroup list = (ViewGroup) v.getParent();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textTitle);
            if (t != null) titles.add(t.getText().toString());
        }
        return titles;
    }

    /** Opens the app, taps the song row with the given index; returns the titles shown in list order. */
    static List<String> playFromList(ActivityController<MainActivity> main, List<com.renverio.app.musicplayer.host.MusicFolder.Song> songs, int index) throws InterruptedException {
        View root = main.get().getWindow().getDecorView();
        TextView first = findText(root, songs.get(0).values.getAsString(MediaStore.Audio.Media.TITLE));
        List<String> titles = rowTitles(first);
        tap(root, titles.get(index));
        assertTrue("playing", waitFor(() -> np().progress > 200_000, 20000));
        return titles;
    }

    static PlaylistEntry createPart(long songId, long startUs, long endUs, String name) {
        PlaylistEntry[] part = new PlaylistEntry[1];
        MediaItem song = SongModel.getInstance().getSong(app(), songId);
        DbTransactions.writeWithTransaction(app(), db -> part[0] = RepeatPartDao.createRepeatPart(db, song, startUs, endUs, name));
        return part[0];
    }

    // ---- tests ----

    @Before
    public void fresh() {
        freshProcess();
    }

    @After
    public void stop() throws InterruptedException {
        stopPlayback();
    }

    /** A tapped song plays (NowPlaying, mini player, audio written, progress), and the next row follows at its end. */
    @Test
    public void tappedSongPlaysAndNextFollows() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        List<String> titles = playFromList(main, songs, 0);
        assertEquals(titles.get(0), np().title);
        assertEquals(MediaState.MEDIA_STATE_PLAY, np().playState);
        assertNotNull("mini player shows the song", findText(main.get().findViewById(android.R.id.content), titles.get(0)));
        assertTrue("audio reaches the AudioTrack", written > 0);
        long p = np().progress;
        assertTrue(waitFor(() -> np().progress > p + 300_000, 20000));
        assertTrue("the next row plays after the end", waitFor(() -> titles.get(1).equals(np().title), 20000));
        assertEquals(MediaState.MEDIA_STATE_PLAY, np().playState);
    }

    /** Notification buttons, media buttons, audio focus and the noisy broadcast act on playback. */
    @Test
    public void notificationMediaButtonsFocusAndNoisy() throws Exception {
        // repeat one, so the songs do not move on by themselves while the steps run (next/prev still move)
        com.renverio.app.musicplayer.settings3.PrefsHelper.putInt(app(), "KEY_PLAY_TYPE", 2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        List<String> titles = playFromList(main, songs, 0);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        fireAction(nm, 1); // pause
        assertTrue(waitFor(() -> np().playState == MediaState.MEDIA_STATE_PAUSE, 20000));
        long held = np().progress;
        idleUntil(() -> false, 400);
        assertEquals("paused progress stays", held, np().progress);
        fireAction(nm, 1); // play (the button now offers play)
        assertTrue(waitFor(() -> np().playState == MediaState.MEDIA_STATE_PLAY && np().progress > held, 20000));
        fireAction(nm, 2); // next
        assertTrue(waitFor(() -> titles.get(1).equals(np().title), 20000));
        assertTrue("the new song's decoder runs", waitFor(() -> np().progress > 0, 20000)); // a pause during the switch is not taken

        // session transport calls as the system makes them (Robolectric has no session service to route keys)
        MediaSessionCompat session = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mediaSession"), "mediaSession");
        MediaSessionCompat.Callback keys = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mImpl"), "getCallback");
        keys.onPause();
        assertTrue("session pause", waitFor(() -> np().playState == MediaState.MEDIA_STATE_PAUSE, 20000));
        keys.onPlay();
        assertTrue("session play", waitFor(() -> np().playState == MediaState.MEDIA_STATE_PLAY, 20000));
        keys.onSeekTo(100);
        assertTrue("session seek (ms)", waitFor(() -> np().progress < 600_000, 20000));
        keys.onSkipToPrevious();
        assertTrue("session previous", waitFor(() -> titles.get(0).equals(np().title), 20000));
        assertTrue("the new song's decoder runs", waitFor(() -> np().progress > 0, 20000));

        AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(waitFor(() -> np().playState == MediaState.MEDIA_STATE_PAUSE, 20000));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue("focus back resumes", waitFor(() -> np().playState == MediaState.MEDIA_STATE_PLAY, 20000));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(waitFor(() -> np().playState == MediaState.MEDIA_STATE_PAUSE, 20000));
        keys.onPause(); // the user pauses during the call
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> false, 400);
        assertEquals("the pause by the user holds", MediaState.MEDIA_STATE_PAUSE, np().playState);
        keys.onPlay();
        assertTrue(waitFor(() -> np().playState == MediaState.MEDIA_STATE_PLAY, 20000));
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue("noisy pauses", waitFor(() -> np().playState == MediaState.MEDIA_STATE_PAUSE, 20000));

        fireAction(nm, 3); // close
        assertTrue(waitFor(() -> np().playState == MediaState.MEDIA_STATE_STOP, 20000));
        assertTrue("foreground ended", shadowOf(service).isForegroundStopped());
    }

    private static void fireAction(NotificationManager nm, int index) throws Exception {
        idle();
        Notification n = shadowOf(nm).getNotification(10);
        assertNotNull("player notification", n);
        Intent i = shadowOf(n.actions[index].actionIntent).getSavedIntent();
        service.onStartCommand(i, 0, ++startId);
    }

    /** An A-B part plays only its range, the set number of times with the delay, then the next item. */
    @Test
    public void partPlaysItsRangeRepeatCountTimesWithDelayThenNext() throws Exception {
        long songA = songIds().get(0), songB = songIds().get(1);
        List<PlaylistEntry> parts = Arrays.asList(createPart(songA, 1_000_000, 1_500_000, "A"), createPart(songB, 0, 400_000, "B"));
        PlaybackQueue queue = PlaybackQueue.createFromEntries(app(), parts, 0);
        queue.getSettings().setRepeatCount(3);
        queue.getSettings().setDelayTime(1);
        List<Long> progress = new ArrayList<>();
        np().addListener((n, type) -> { if (n.id == songA) progress.add(n.progress); });
        long t0 = System.currentTimeMillis();
        HMediaService.sendPlaySource(app(), queue);
        assertTrue(waitFor(() -> np().id == songA && np().progress > 0, 20000));
        assertTrue("then the next part", waitFor(() -> np().id == songB, 20000));
        long elapsed = System.currentTimeMillis() - t0;
        double secondsA = (double) written / (track.getSampleRate() * track.getChannelCount() * 2);
        // the first buffer may start a little before A (its head is trimmed), none reaches past B
        for (long p : progress) assertTrue("inside the range: " + p, p == 0 || (p >= 800_000 && p < 1_500_000));
        int restarts = 0;
        for (int i = 1; i < progress.size(); i++) if (progress.get(i) < progress.get(i - 1) - 200_000) restarts++;
        assertEquals("played 3 times", 2, restarts);
        assertTrue("three delays of 1 s: " + elapsed, elapsed >= 3000);
        assertTrue("3 x 0.5 s of audio, not the song: " + secondsA, secondsA > 1.3 && secondsA < 2.0);
    }

    private List<Long> songIds() {
        List<Long> ids = new ArrayList<>();
        for (MediaItem m : SongModel.getInstance().getAllSongs(app())) ids.add(m.getSongId());
        return ids;
    }

    /** A file opened from another app (VIEW intent on PlayerActivity) plays, titled from its tags. */
    @Test
    public void viewIntentPlaysTheFile() throws Exception {
        com.renverio.app.musicplayer.host.MusicFolder.Song s = songs.get(1);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(s.file));
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, view).setup();
        assertTrue(waitFor(() -> np().progress > 300_000, 20000));
        assertEquals(s.values.getAsString(MediaStore.Audio.Media.TITLE), np().title);
        assertNotNull("the player shows it", findText(player.get().getWindow().getDecorView(), np().title));
    }
}
