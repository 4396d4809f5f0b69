/*
 * Drives the library tabs of MainActivity under Robolectric and checks what a user would see.
 * openTab builds the activity and picks a sub tab, list and page find the shown RecyclerView and
 * its pager page by walking the view tree, and rows, texts and titles read the visible row texts.
 * Each test sorts through the Sort popup, filters through the search box, taps rows and then
 * checks the queue PlaybackManager holds. It also reopens the tab to check that the sort order
 * persists. The folder test first copies four songs into two sub-folders of a cache directory and
 * installs that directory as media before opening its tab.
 */
package com.renverio.app.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import android.content.Intent;

import com.renverio.app.musicplayer.host.HostMedia;
import com.renverio.app.musicplayer.playback.PlaybackManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The library tabs (songs, albums, artists, folders). */
public class LibraryTest extends HostTest {

    /** The shown list of the current library tab. */
    static RecyclerView list(MainActivity main) {
        // Searching from the decor view finds whichever tab's list is on screen; the result is
        // null when none is shown.
        return shownList(main.getWindow().getDecorView());
    }

    /**
     * Depth-first and pre-order: the first RecyclerView that is shown and has a non-empty global
     * visible rectangle wins, and a hidden view prunes its whole subtree. The rectangle check
     * passes over lists that are laid out but clipped entirely out of view.
     */
    static RecyclerView shownList(View v) {
        if (!v.isShown()) return null;
        if (v instanceof RecyclerView && v.getGlobalVisibleRect(new android.graphics.Rect())) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = shownList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** The titles (first text with id textTitle, or the first text) of the rows shown. */
    static List<String> rows(RecyclerView list) {
        // Each attached child row becomes one string of its shown, non-empty texts in tree order
        // joined with '|', e.g. an album row reads "Evening Set|Sample Trio|2".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            out.add(String.join("|", texts));
        }
        return out;
    }

    /**
     * Hidden subtrees are skipped whole and empty TextViews add nothing, so the number of '|'
     * parts in a row depends on what the row currently shows.
     */
    static void texts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static MainActivity openTab(int tab) {
        // Each call builds a new activity; setup runs it through create, start and resume, and
        // idle lets posted loading work finish before the sub tab is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        TabLayout sub = main.findViewById(R.id.playListSubTab);
        // The tests use index 0 for songs, 1 for albums, 2 for artists and 3 for folders.
        sub.getTabAt(tab).view.performClick();
        settle(main);
        return main;
    }

    /** The shown page of the library tabs (the child of the inner pager holding the shown list). */
    static View page(MainActivity main) {
        // Climbs from the shown list until the next parent is a ViewPager, so the list must exist
        // and sit under one; the loop has no other stop.
        View v = list(main);
        while (!(v.getParent() instanceof androidx.viewpager.widget.ViewPager)) v = (View) v.getParent();
        return v;
    }

    static void click(View page, String text) {
        // Clicks the view findText returns for the text, then idles so work the click posts runs
        // before the caller checks the screen.
        findText(page, text).performClick();
        idle();
    }

    static void search(View page, String query) {
        // The Search control is clicked only while the box is hidden, so a second search reuses
        // the open bar; setting the text alone is what filters the list.
        if (!page.findViewById(R.id.serchEditBox).isShown()) click(page, "Search");
        ((EditText) page.findViewById(R.id.serchEditBox)).setText(query);
        idle();
    }

    static void sort(View page, int itemId) {
        click(page, "Sort");
        // The item is fired on ShadowPopupMenu's latest menu, so this relies on the Sort click
        // having just shown a new popup.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Keeps the first '|' part of each row, its title; a hidden list yields an empty result
        // instead of its stale rows.
        if (list.isShown()) for (String row : rows(list)) out.add(row.split("\\|")[0]);
        return out;
    }

    static PlaybackManager.Player playedQueue(String title) {
        // Takes the next started service intent off the shadow's queue, so successive calls check
        // successive play requests in order.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.renverio.playforce", play.getAction());
        // getQueue().title is the current entry of the singleton's player, which must be the
        // tapped song.
        PlaybackManager.Player queue = PlaybackManager.getInstance(RuntimeEnvironment.getApplication()).getPlayer();
        assertEquals(title, queue.getQueue().title);
        return queue;
    }

    @Test
    public void songsSortSearchAndTapPlaysFromThere() {
        MainActivity main = openTab(0);
        RecyclerView list = list(main);
        View page = page(main);
        assertEquals(List.of("City Lights", "Morning Scale", "Night Walk", "Plucked String"), titles(list));
        sort(page, R.id.alphabet_reverse);
        List<String> reversed = List.of("Plucked String", "Night Walk", "Morning Scale", "City Lights");
        assertEquals(reversed, titles(list));

        search(page, "no such song");
        assertEquals(List.of(), titles(list));
        assertTrue(page.findViewById(R.id.list_empty).isShown());
        click(page, "Clear");
        assertEquals(reversed, titles(list));
        // Closing the search bar keeps the filter until "Clear search" in the menu bar.
        search(page, "nIG");
        click(page, "Close");
        assertEquals(List.of("Night Walk"), titles(list));
        click(page, "Clear search");
        assertEquals(reversed, titles(list));

        // In the reversed order child 2 is Morning Scale; the queue holds all four songs and next
        // moves to City Lights, the song after it in the shown order.
        tap(list.getChildAt(2));
        PlaybackManager.Player queue = playedQueue("Morning Scale");
        assertEquals(4, queue.size());
        queue.next();
        assertEquals("City Lights", queue.getQueue().title);

        // The sort order is kept for the next start.
        assertEquals(reversed, titles(list(openTab(0))));
    }

    @Test
    public void albumsAndArtistsExpandSortSearchAndPlay() {
        MainActivity main = openTab(1);
        RecyclerView list = list(main);
        View page = page(main);
        // Album rows read title|artist|song count.
        assertEquals(List.of("Evening Set|Sample Trio|2", "Morning Set|Test Tones|2"), rows(list));
        tap(list.getChildAt(0));
        // Tapping an album expands it in place: its two songs follow its row and the other album
        // stays below.
        assertEquals(List.of("Evening Set", "City Lights", "Night Walk", "Morning Set"), titles(list));
        // The sub menu sorts the songs of the open album.
        sort(page, R.id.sub_alphabet_reverse);
        assertEquals(List.of("Evening Set", "Night Walk", "City Lights", "Morning Set"), titles(list));
        // Row 1 is now Night Walk, and the queue holds only the open album's two songs.
        tap(list.getChildAt(1));
        assertEquals(2, playedQueue("Night Walk").size());
        // Tapping the open album's row again collapses it.
        tap(list.getChildAt(0));
        assertEquals(List.of("Evening Set", "Morning Set"), titles(list));
        sort(page, R.id.alphabet_reverse);
        assertEquals(List.of("Morning Set", "Evening Set"), titles(list));
        search(page, "EVE");
        assertEquals(List.of("Evening Set"), titles(list));
        // A new activity keeps the reverse album order but not the search filter.
        assertEquals(List.of("Morning Set", "Evening Set"), titles(list(openTab(1))));

        main = openTab(2);
        list = list(main);
        page = page(main);
        // Artist rows read name|song count.
        assertEquals(List.of("Sample Trio|2", "Test Tones|2"), rows(list));
        sort(page, R.id.alphabet_reverse);
        assertEquals(List.of("Test Tones", "Sample Trio"), titles(list));
        tap(list.getChildAt(0));
        assertEquals(List.of("Test Tones", "Morning Scale", "Plucked String", "Sample Trio"), titles(list));
        // Row 2 of the expanded Test Tones is Plucked String; the queue holds that artist's two
        // songs.
        tap(list.getChildAt(2));
        assertEquals(2, playedQueue("Plucked String").size());
        search(page, "sam");
        assertEquals(List.of("Sample Trio"), titles(list));
    }

    @Test
    public void foldersOpenAndBackOut() throws Exception {
        // The music folder's sub-folders a and b hold two of the songs each as well.
        File music = new File(RuntimeEnvironment.getApplication().getCacheDir(), "music");
        for (int i = 0; i < 4; i++) {
            // Songs 0 and 1 go to a, 2 and 3 to b, matching the sub-folder listings checked below.
            File sub = new File(music, i < 2 ? "a" : "b");
            sub.mkdirs();
            Files.copy(songs.get(i).file.toPath(), new File(sub, songs.get(i).file.getName()).toPath());
        }
        HostMedia.install(music);
        MainActivity main = openTab(3);
        RecyclerView list = list(main);
        // The root folder expected is the parent directory of the first song's media store DATA
        // path.
        String folder = new java.io.File(songs.get(0).values.getAsString(android.provider.MediaStore.Audio.Media.DATA)).getParent();
        assertEquals(List.of(folder, folder + "/a", folder + "/b"), titles(list));
        tap(list.getChildAt(1));
        assertEquals(List.of(folder + "/a", "City Lights", "Morning Scale"), titles(list));
        // Back closes the open sub-folder and returns to the folder list, so child 2 is then b.
        main.onBackPressed();
        idle();
        tap(list.getChildAt(2));
        assertEquals(List.of(folder + "/b", "Night Walk", "Plucked String"), titles(list));
        main.onBackPressed();
        idle();
        tap(list.getChildAt(0));
        assertEquals(List.of(folder, "City Lights", "Morning Scale", "Night Walk", "Plucked String"), titles(list));
        // Child 3 of the root folder is Night Walk, and the queue holds all four of its songs.
        tap(list.getChildAt(3));
        assertEquals(4, playedQueue("Night Walk").size());

        // Back first closes the open folder, only then asks about quitting.
        main.onBackPressed();
        idle();
        assertEquals(List.of(folder, folder + "/a", folder + "/b"), titles(list));
        assertNull(ShadowDialog.getLatestDialog());
        main.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Searching the folder page for a missing name leaves no rows shown.
        search(page(main), "no such folder");
        assertEquals(List.of(), titles(list));
    }
}
