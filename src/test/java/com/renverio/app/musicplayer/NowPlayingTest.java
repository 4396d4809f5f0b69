package com.renverio.app.musicplayer;

import static com.renverio.app.musicplayer.PlaylistsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.renverio.app.musicplayer.fragments.NowPlayingListFragment;
import com.renverio.app.musicplayer.fragments.SongListFragment2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The Now playing page (queue rows, play from a row, play order, repeat/delay/speed, view options, picture). */
public class NowPlayingTest extends HostTest {

    /** Follows every service start the app made into a running HMediaService, as the system would. */
    static void runServices() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(HMediaService.class, i).create().startCommand(0, 1);
            idle();
        }
    }

    /** Taps City Lights in the Songs tab, runs the service it starts, and opens the Now playing page. */
    private static NowPlayingListFragment playFirstSongAndOpenQueue() throws Exception {
        MainActivity a = launchMain();
        SongListFragment2 sl = openPage(a, 0, 0, SongListFragment2.class);
        tap(row(sl.getView(), "City Lights").findViewById(R.id.textTitle));
        runServices();
        return openPage(a, 4, -1, NowPlayingListFragment.class);
    }

    @Test
    public void queueFromLibraryAndPlayFromARow() throws Exception {
        NowPlayingListFragment np = playFirstSongAndOpenQueue();
        assertEquals(List.of("City Lights", "Morning Scale", "Night Walk", "Plucked String"), listTitles(np.getView()));
        tap(row(np.getView(), "Night Walk"));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.renverio.playatPos", i.getAction());
        assertEquals(2, i.getIntExtra("position", -1));
    }

    /** The newest window view (popup) that holds the id. */
    static View popupView(int id) throws Exception {
        Object wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field f = wmg.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        List<View> views = (List<View>) f.get(wmg);
        for (int i = views.size() - 1; i >= 0; i--) if (views.get(i).findViewById(id) != null) return views.get(i).findViewById(id);
        return null;
    }

    private static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void playOrderRepeatDelaySpeedAndViewOptions() throws Exception {
        NowPlayingListFragment np = playFirstSongAndOpenQueue();
        View bar = np.getView().findViewById(R.id.mainMenuButtons);

        // Play order: sequential -> repeat one -> shuffle -> sequential (1 -> 0 -> 2 -> 1 in the settings).
        assertTrue(bar.findViewById(R.id.imageSequential).isShown());
        tap(bar.findViewById(R.id.playingOrder));
        idle();
        assertTrue(bar.findViewById(R.id.imageRepeatOne).isShown());
        tap(bar.findViewById(R.id.playingOrder));
        idle();
        assertTrue(bar.findViewById(R.id.imageShuffle).isShown());

        // Global repeat count and delay from the bar; per-row repeat and speed from a row.
        bar.findViewById(R.id.btnRepeat).performClick();
        popupView(R.id.plusOne).performClick();
        idle();
        assertEquals("2", text(bar, R.id.textRepeatCount));
        bar.findViewById(R.id.btnDelay).performClick();
        popupView(R.id.plusOne).performClick();
        idle();
        assertEquals("1", text(bar, R.id.textDelayTime));
        View night = row(np.getView(), "Night Walk");
        tap(night.findViewById(R.id.btnRepeat));
        popupView(R.id.plusOne).performClick();
        popupView(R.id.plusOne).performClick();
        idle();
        assertEquals("4", text(row(np.getView(), "Night Walk"), R.id.textRepeatCount));
        assertEquals("2", text(row(np.getView(), "City Lights"), R.id.textRepeatCount));
        tap(row(np.getView(), "Night Walk").findViewById(R.id.btnSpeed));
        popupView(R.id.plusOne).performClick();
        idle();
        assertEquals("1.1", text(row(np.getView(), "Night Walk"), R.id.textSpeed));

        // View options: hide the speed column; show the album picture, then close it.
        bar.findViewById(R.id.viewBtn).performClick();
        popupChoose(R.id.menu_show_speed);
        assertFalse(row(np.getView(), "Night Walk").findViewById(R.id.btnSpeed).isShown());
        boolean picture = np.getView().findViewById(R.id.pictureView).isShown();
        bar.findViewById(R.id.viewBtn).performClick();
        popupChoose(R.id.menu_show_image);
        assertEquals(!picture, np.getView().findViewById(R.id.pictureView).isShown());
        if (!picture) {
            np.getView().findViewById(R.id.btnClosePicture).performClick();
            idle();
            assertFalse(np.getView().findViewById(R.id.pictureView).isShown());
        }
    }
}
