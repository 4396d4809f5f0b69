/*
 * Drives the global search flow: MainActivity's search button starts SearchActivity, and the test
 * builds that activity from the intent the click started. It then checks the opening state,
 * filtering by part of a title, playing a result with a tap, an empty result, and the two-step
 * back.
 */
package com.renverio.app.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The global search screen opened from the main action bar. */
public class SearchTest extends HostTest {

    @Test
    public void searchFindsSongsByTitleAndTapPlays() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.getWindow().getDecorView().findViewById(R.id.searchButton).performClick();
        // The pending started intent is taken from the application's shadow, so the search screen
        // receives whatever extras the button put on it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        idle();
        View root = search.getWindow().getDecorView();
        RecyclerView list = root.findViewById(R.id.list);

        // Opened with the search box ready and every song listed.
        EditText box = root.findViewById(R.id.serchEditBox);
        assertTrue(box.isShown());
        assertTrue(box.hasFocus());
        assertEquals(List.of("City Lights", "Morning Scale", "Night Walk", "Plucked String"), LibraryTest.titles(list));

        // Lowercase "pluck" matches "Plucked String", so the filter matches part of a title and
        // ignores case.
        box.setText("pluck");
        idle();
        assertEquals(List.of("Plucked String"), LibraryTest.titles(list));
        // The only row left is the match, and the test expects the played queue for that title to
        // hold exactly one entry.
        tap(list.getChildAt(0));
        assertEquals(1, LibraryTest.playedQueue("Plucked String").size());

        box.setText("zzz");
        idle();
        assertEquals(List.of(), LibraryTest.titles(list));

        // Back leaves search mode first, then closes the screen.
        search.onBackPressed();
        // The first back hides the search box but leaves the activity running; only the second
        // back finishes it.
        idle();
        assertFalse(box.isShown());
        assertFalse(search.isFinishing());
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }
}
