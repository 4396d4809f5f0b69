package com.renverio.app.musicplayer;

import static org.junit.Assert.*;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.fragments.PlaylistListFragment;
import com.renverio.app.musicplayer.fragments.SongListFragment2;
import com.renverio.app.musicplayer.library.playlist.SongPlaylist;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Song playlists on the Playlists page, and the add-to-playlist check-list dialog / quick add. */
public class PlaylistsTest extends HostTest {

    // ---- helpers shared with RepeatPlaylistsTest ----

    /** Opens the control row of the song with the title and returns its first button (add to playlist). */
    static View addButton(Fragment f, String title) {
        RecyclerView list = f.getView().findViewById(R.id.list);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < list.getChildCount() - 1; i++) {
                View b = list.getChildAt(i + 1).findViewById(R.id.button0);
                if (list.getChildAt(i) == row(f.getView(), title) && b != null) return b;
            }
            if (pass == 0) tap(row(f.getView(), title).findViewById(R.id.btnSettings));
        }
        return null;
    }

    private static List<String> playlistNames(MainActivity a) {
        List<String> names = new ArrayList<>();
        DbTransactions.readWith(a, db -> { for (SongPlaylist p : PlaylistDao.getAllPlaylists(db)) names.add(p.getTitle()); });
        return names;
    }

    private PlaylistListFragment newPlaylist(MainActivity a, String name) {
        PlaylistListFragment pl = openPage(a, 1, 0, PlaylistListFragment.class);
        pl.getView().findViewById(R.id.createPlayList).performClick();
        idle();
        answerInput(name, true);
        return pl;
    }

    /** The song row's control row: opens it (Menu) and returns the add-to-playlist button. */
    private static View addButton(SongListFragment2 sl) {
        if (findText(sl.getView(), "Fold") == null) tap(findText(sl.getView(), "Menu"));
        return sl.getView().findViewById(R.id.button0);
    }

    @Test
    public void createAddOpenAndRemoveASong() throws Exception {
        MainActivity a = launchMain();
        PlaylistListFragment pl = newPlaylist(a, null);
        assertEquals(List.of("PlayList 1"), listTitles(pl.getView()));

        // Song row -> Add to playlist: quick add to the last used (here the only) playlist.
        SongListFragment2 sl = openPage(a, 0, 0, SongListFragment2.class);
        tap(addButton(sl));
        assertEquals("Saved to the recent playlist (PlayList 1)", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(1L), PlaylistDao.getPlaylistIdsForSong(a, 1));

        // Open the playlist: its song shows under it.
        pl = openPage(a, 1, 0, PlaylistListFragment.class);
        tap(row(pl.getView(), "PlayList 1"));
        assertNotNull(findText(pl.getView(), "City Lights"));

        // The song is in a playlist now, so the button opens the check-list with it ticked; untick and close removes it.
        sl = openPage(a, 0, 0, SongListFragment2.class);
        tap(addButton(sl));
        AlertDialog d = latestDialog();
        View dialogRow = findText(d.getWindow().getDecorView(), "PlayList 1");
        View check = ((View) dialogRow.getParent().getParent()).findViewById(R.id.checkBox);
        assertTrue(((android.widget.CheckBox) check).isChecked());
        tap(dialogRow);
        d.dismiss();
        idle();
        assertEquals(List.of(), PlaylistDao.getPlaylistIdsForSong(a, 1));
        pl = openPage(a, 1, 0, PlaylistListFragment.class);
        assertNull(findText(pl.getView(), "City Lights"));
    }

    @Test
    public void renameSortReorderAndDeletePlaylists() throws Exception {
        MainActivity a = launchMain();
        newPlaylist(a, "B list");
        newPlaylist(a, "A list");
        PlaylistListFragment pl = newPlaylist(a, "C list");
        assertEquals(List.of("B list", "A list", "C list"), listTitles(pl.getView()));

        tap(row(pl.getView(), "C list").findViewById(R.id.img_rename_btn));
        answerInput("Zed", true);
        assertEquals(List.of("B list", "A list", "Zed"), listTitles(pl.getView()));

        pl.getView().findViewById(R.id._sortBtn).performClick();
        popupChoose(R.id.alphabet_reverse);
        assertEquals(List.of("Zed", "B list", "A list"), listTitles(pl.getView()));
        assertEquals(List.of("Zed", "B list", "A list"), playlistNames(a));

        pl.getView().findViewById(R.id._changeOrder).performClick();
        idle();
        dragRow(row(pl.getView(), "Zed").findViewById(R.id.btn_drag), 1);
        assertEquals(List.of("B list", "Zed", "A list"), listTitles(pl.getView()));
        assertEquals(List.of("B list", "Zed", "A list"), playlistNames(a));
        pl.getView().findViewById(R.id.closeBtnInChangeOrder).performClick();
        idle();

        pl.getView().findViewById(R.id._selectAllLayout).performClick();
        idle();
        tap(row(pl.getView(), "Zed"));
        pl.getView().findViewById(R.id.editBtn).performClick();
        popupChoose(R.id.menu_item_remove_item);
        assertEquals(List.of("B list", "A list"), listTitles(pl.getView()));
        assertEquals(List.of("B list", "A list"), playlistNames(a));
    }

    /** A song removed from an open playlist, then a drag: Sort A-Z orders the playlists and saves each place once. */
    @Test
    public void sortAfterRemoveAndDrag() throws Exception {
        MainActivity a = launchMain();
        newPlaylist(a, "C list");
        newPlaylist(a, "A list");
        newPlaylist(a, "B list");
        SongListFragment2 sl = openPage(a, 0, 0, SongListFragment2.class);
        tap(addButton(sl, "Night Walk"));
        tap(addButton(sl, "City Lights"));
        assertEquals("Saved to the recent playlist (B list)", ShadowToast.getTextOfLatestToast());
        PlaylistListFragment pl = openPage(a, 1, 0, PlaylistListFragment.class);
        tap(row(pl.getView(), "B list"));
        tap(pl.getView().findViewById(R.id._selectAllLayout));
        tap(row(pl.getView(), "Night Walk"));
        tap(pl.getView().findViewById(R.id.editBtn));
        popupChoose(R.id.menu_item_remove_item);
        tap(row(pl.getView(), "B list"));
        assertEquals(List.of("C list", "A list", "B list"), listTitles(pl.getView()));

        tap(pl.getView().findViewById(R.id._changeOrder));
        dragRow(row(pl.getView(), "A list").findViewById(R.id.btn_drag), 1);   // past the one that was open
        tap(pl.getView().findViewById(R.id.closeBtnInChangeOrder));
        assertEquals(List.of("C list", "B list", "A list"), listTitles(pl.getView()));
        tap(pl.getView().findViewById(R.id._sortBtn));
        popupChoose(R.id.alphabet);
        assertEquals(List.of("A list", "B list", "C list"), listTitles(pl.getView()));
        assertEquals(List.of("A list", "B list", "C list"), playlistNames(a));
        java.util.Set<Long> orders = new java.util.HashSet<>();
        DbTransactions.readWith(a, db -> { for (SongPlaylist p : PlaylistDao.getAllPlaylists(db)) orders.add(p.getSortOrder()); });
        assertEquals(3, orders.size());
    }

    @Test
    public void checkListNewPlaylistQuickAddToLastUsedAndSongsOfAnOpenPlaylist() throws Exception {
        MainActivity a = launchMain();
        newPlaylist(a, "First");

        // The song is in no playlist, but no playlist was used yet: quick add goes to the first one.
        SongListFragment2 sl = openPage(a, 0, 0, SongListFragment2.class);
        tap(addButton(sl, "Night Walk"));
        assertEquals("Saved to the recent playlist (First)", ShadowToast.getTextOfLatestToast());

        // Now in a playlist: the check-list opens. A refused "New playlist" creates nothing; a named one is created ticked.
        tap(addButton(sl, "Night Walk"));
        AlertDialog d = latestDialog();
        d.findViewById(R.id.idNewPlaylist).performClick();
        idle();
        answerInput(null, false);
        assertEquals(List.of("First"), playlistNames(a));
        d.findViewById(R.id.idNewPlaylist).performClick();
        idle();
        answerInput("Second", true);
        assertEquals(List.of("First", "Second"), playlistNames(a));
        // The new playlist is ticked alone; tick "First" again to keep the song there.
        android.widget.CheckBox firstBox = ((View) findText(d.getWindow().getDecorView(), "First").getParent().getParent()).findViewById(R.id.checkBox);
        assertFalse(firstBox.isChecked());
        tap(findText(d.getWindow().getDecorView(), "First"));
        d.dismiss();
        idle();
        long first = DbTransactionsIds.id(a, "First"), second = DbTransactionsIds.id(a, "Second");
        assertEquals(List.of(first, second), sorted(PlaylistDao.getPlaylistIdsForSong(a, 3)));

        // Quick add of another song goes to the last used playlist, not to the first.
        tap(addButton(sl, "City Lights"));
        assertEquals("Saved to the recent playlist (Second)", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(second), PlaylistDao.getPlaylistIdsForSong(a, 1));

        // Open "Second": sort its songs, then remove one of them through selection.
        PlaylistListFragment pl = openPage(a, 1, 0, PlaylistListFragment.class);
        tap(row(pl.getView(), "Second"));
        pl.getView().findViewById(R.id._sortBtn).performClick();
        popupChoose(R.id.alphabet_reverse);
        assertEquals(List.of("Second", "Night Walk", "City Lights"), listTitles(pl.getView()));
        pl.getView().findViewById(R.id._selectAllLayout).performClick();
        idle();
        tap(row(pl.getView(), "Night Walk"));
        pl.getView().findViewById(R.id.editBtn).performClick();
        popupChoose(R.id.menu_item_remove_item);
        assertEquals(List.of("Second", "City Lights"), listTitles(pl.getView()));
        assertEquals(List.of(first), PlaylistDao.getPlaylistIdsForSong(a, 3));
    }

    private static List<Long> sorted(List<Long> l) {
        List<Long> c = new ArrayList<>(l);
        java.util.Collections.sort(c);
        return c;
    }

    private static class DbTransactionsIds {
        static long id(MainActivity a, String title) {
            long[] id = {-1};
            DbTransactions.readWith(a, db -> { for (SongPlaylist p : PlaylistDao.getAllPlaylists(db)) if (p.getTitle().equals(title)) id[0] = p.getId(); });
            return id[0];
        }
    }
}
