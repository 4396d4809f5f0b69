package com.renverio.app.musicplayer;

import static com.renverio.app.musicplayer.SongRowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.fragments.FavoriteSongListFragment;
import com.renverio.app.musicplayer.fragments.SongListFragment2;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 9: the Favourites page (toggle from the song rows, list, sort, reorder by dragging). */
public class FavoritesTest extends HostTest {

    @org.junit.Before
    public void newProcess() {
        new SongRowTest().newProcess();
    }

    @org.junit.After
    public void endActivities() {
        new SongRowTest().endActivities();
    }

    static void favourite(MainActivity a, String title) {
        View songs = openPage(a, "Library", SongListFragment2.class);
        openControls(songs, title);
        touch(controls(songs, title).findViewById(R.id.favorite), false);
    }

    /** Song titles in the list's order. */
    static List<String> titles(View page) {
        RecyclerView list = page.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textTitle);
            if (t != null && t.isShown()) out.add(t.getText().toString());
        }
        return out;
    }

    /** Drags the row's Move handle down by the given number of rows. */
    static void dragDown(View row, int rows) {
        View handle = row.findViewById(R.id.btn_drag);
        int[] loc = new int[2];
        handle.getLocationOnScreen(loc);
        float x = loc[0] + handle.getWidth() / 2f, y = loc[1] + handle.getHeight() / 2f;
        View root = row.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The dragged row passes the target's bottom edge.
        int steps = rows * 8 + 4;
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + row.getHeight() * (float) i / 8, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + row.getHeight() * (float) steps / 8, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void favouriteToggledOnASongShowsOnTheFavouritesPage() throws Exception {
        MainActivity a = start();
        assertNotNull(findText(openPage(a, "Favorites", FavoriteSongListFragment.class), a.getString(R.string.list_empty_favorites)));

        favourite(a, "Night Walk");
        favourite(a, "City Lights");
        View fav = openPage(a, "Favorites", FavoriteSongListFragment.class);
        assertEquals(List.of("Night Walk", "City Lights"), titles(fav));

        // Kept across a restart of the activity.
        MainActivity again = start();
        assertEquals(List.of("Night Walk", "City Lights"), titles(openPage(again, "Favorites", FavoriteSongListFragment.class)));

        // Toggled off from the favourites page's own control row.
        View fav2 = page(again, FavoriteSongListFragment.class);
        openControls(fav2, "Night Walk");
        touch(controls(fav2, "Night Walk").findViewById(R.id.favorite), false);
        assertEquals(List.of("City Lights"), titles(fav2));
    }

    @Test
    public void sortAndDragReorderAreKept() throws Exception {
        MainActivity a = start();
        favourite(a, "Plucked String");
        favourite(a, "City Lights");
        favourite(a, "Morning Scale");
        View fav = openPage(a, "Favorites", FavoriteSongListFragment.class);

        tap(fav, "Sort");
        menu(R.id.alphabet);
        assertEquals(List.of("City Lights", "Morning Scale", "Plucked String"), titles(fav));
        tap(fav, "Sort");
        menu(R.id.alphabet_reverse);
        assertEquals(List.of("Plucked String", "Morning Scale", "City Lights"), titles(fav));

        // Order: the Move handles show; drag the first row below the second.
        tap(fav, "Order");
        assertTrue(row(fav, "Plucked String").findViewById(R.id.btn_drag).isShown());
        dragDown(row(fav, "Plucked String"), 1);
        tap(fav, "Done");
        assertEquals(List.of("Morning Scale", "Plucked String", "City Lights"), titles(fav));

        assertEquals(List.of("Morning Scale", "Plucked String", "City Lights"),
                titles(openPage(start(), "Favorites", FavoriteSongListFragment.class)));
    }
}
