/*
 * Marks songs as favourites from the control row on the songs page and checks the favourites page.
 * That page lists songs in the order they were marked, keeps them across a new MainActivity, and
 * drops a song toggled off from its own control row. Its sort and dragged order are also kept. The
 * favourites page is main tab 2 with no sub tab (-1), while the songs list is tab 0, sub tab 0.
 */
package com.renverio.app.musicplayer;

import static com.renverio.app.musicplayer.SongRowTest.*;
import static org.junit.Assert.*;

import android.view.View;

import com.renverio.app.musicplayer.fragments.FavoriteSongListFragment;
import com.renverio.app.musicplayer.fragments.SongListFragment2;

import org.junit.Test;

import java.util.List;

/** The Favourites page (toggle from the song rows, list, sort, reorder by dragging). */
public class FavoritesTest extends HostTest {

    /**
     * Opens the songs page on each call, so it works while another page is shown.
     */
    static void favourite(MainActivity a, String title) {
        View songs = openPage(a, 0, 0, SongListFragment2.class).getView();
        openControls(songs, title);
        tap(controls(songs, title).findViewById(R.id.favorite));
    }

    @Test
    public void favouriteToggledOnASongShowsOnTheFavouritesPage() throws Exception {
        MainActivity a = launchMain();
        // Before any song is marked, the page shows the empty-favourites text.
        assertNotNull(findText(openPage(a, 2, -1, FavoriteSongListFragment.class).getView(), a.getString(R.string.list_empty_favorites)));

        favourite(a, "Night Walk");
        favourite(a, "City Lights");
        View fav = openPage(a, 2, -1, FavoriteSongListFragment.class).getView();
        assertEquals(List.of("Night Walk", "City Lights"), listTitles(fav));

        // Kept across a restart of the activity.
        MainActivity again = launchMain();
        assertEquals(List.of("Night Walk", "City Lights"), listTitles(openPage(again, 2, -1, FavoriteSongListFragment.class).getView()));

        // Toggled off from the favourites page's own control row.
        View fav2 = shownFragment(again, FavoriteSongListFragment.class).getView();
        openControls(fav2, "Night Walk");
        tap(controls(fav2, "Night Walk").findViewById(R.id.favorite));
        assertEquals(List.of("City Lights"), listTitles(fav2));
    }

    @Test
    public void sortAndDragReorderAreKept() throws Exception {
        MainActivity a = launchMain();
        favourite(a, "Plucked String");
        favourite(a, "City Lights");
        favourite(a, "Morning Scale");
        View fav = openPage(a, 2, -1, FavoriteSongListFragment.class).getView();

        tap(fav, "Sort");
        popupChoose(R.id.alphabet);
        assertEquals(List.of("City Lights", "Morning Scale", "Plucked String"), listTitles(fav));
        tap(fav, "Sort");
        popupChoose(R.id.alphabet_reverse);
        assertEquals(List.of("Plucked String", "Morning Scale", "City Lights"), listTitles(fav));

        // Order: the Move handles show; drag the first row below the second.
        tap(fav, "Order");
        assertTrue(row(fav, "Plucked String").findViewById(R.id.btn_drag).isShown());
        // A drag by one row moves the handle down one and a half row heights. Plucked String
        // passes Morning Scale and lands second.
        dragRow(row(fav, "Plucked String").findViewById(R.id.btn_drag), 1);
        tap(fav, "Done");
        assertEquals(List.of("Morning Scale", "Plucked String", "City Lights"), listTitles(fav));

        // A fresh MainActivity reads the list again, so the dragged order has to outlive the
        // activity it was made in.
        assertEquals(List.of("Morning Scale", "Plucked String", "City Lights"),
                listTitles(openPage(launchMain(), 2, -1, FavoriteSongListFragment.class).getView()));
    }
}
