/*
 * Robolectric tests for repeat-part playlists: creating, renaming, sorting, reordering and
 * deleting them, and adding parts from the library song list. launchWithParts stores two parts of
 * song 1 and then starts the app. Each test then creates playlists through newPlaylist, adds parts
 * with partAddButton, and checks both the list on screen and the stored rows through
 * RepeatPlaylistDao. The first add of a part quick-adds it to the last used playlist and shows a
 * toast. Once the part is in a playlist, the same button opens a check-list dialog, and ticking a
 * playlist there makes it the last used one.
 */
package com.renverio.app.musicplayer;

import static com.renverio.app.musicplayer.PlaylistsTest.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistDao;
import com.renverio.app.musicplayer.fragments.PlaylistListFragment2;
import com.renverio.app.musicplayer.fragments.SongListFragment2;
import com.renverio.app.musicplayer.library.playlist.PlaybackQueue;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylist;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Repeat-part playlists on the Playlists page, and the parts' add-to-playlist dialog / quick add. */
public class RepeatPlaylistsTest extends HostTest {

    /**
     * Each test gets its own instance, so this starts empty and launchWithParts fills it in
     * creation order: index 0 is "Intro" (0 to 200_000) and index 1 is "Verse" (200_000 to
     * 400_000).
     */
    private final List<PlaylistEntry> parts = new ArrayList<>();

    /** Two parts of "City Lights" (song id 1), as the part editor saves them. */
    private MainActivity launchWithParts() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        MediaItem song = PlaybackQueue.loadSong(c, 1);
        // Both parts are written in one transaction before launchMain, so they exist when the
        // activity starts.
        DbTransactions.writeWithTransaction(c, db -> {
            parts.add(RepeatPartDao.createRepeatPart(db, song, 0, 200_000, "Intro"));
            parts.add(RepeatPartDao.createRepeatPart(db, song, 200_000, 400_000, "Verse"));
        });
        return launchMain();
    }

    /**
     * Reads the stored titles in the order getAllRepeatPlaylists returns them. This is how the
     * tests check that a rename, sort or drag was saved and not only shown.
     */
    private static List<String> names(MainActivity a) {
        List<String> names = new ArrayList<>();
        DbTransactions.readWith(a, db -> { for (RepeatPlaylist p : RepeatPlaylistDao.getAllRepeatPlaylists(db)) names.add(p.getTitle()); });
        return names;
    }

    private static PlaylistListFragment2 newPlaylist(MainActivity a, String name) {
        // Page 1, tab 1 is the repeat playlist list. A null name accepts the default, which gives
        // "Repeat PlayList 1".
        PlaylistListFragment2 pl = openPage(a, 1, 1, PlaylistListFragment2.class);
        pl.getView().findViewById(R.id.createPlayList).performClick();
        idle();
        answerInput(name, true);
        return pl;
    }

    /** Library: the song's row opened (Menu), then the part row's own control row; returns its add-to-playlist button. */
    private static View partAddButton(SongListFragment2 sl, String part) {
        // Expands the "City Lights" row only while the part text is not yet shown, so later calls
        // in the same test reuse the open row. addButton then opens the part row's own control row
        // and returns its first button.
        if (findText(sl.getView(), part) == null) tap(row(sl.getView(), "City Lights").findViewById(R.id.btnSettings));
        return addButton(sl, part);
    }

    @Test
    public void createAddOpenAndRemoveAPart() throws Exception {
        MainActivity a = launchWithParts();
        PlaylistListFragment2 pl = newPlaylist(a, null);
        assertEquals(List.of("Repeat PlayList 1"), listTitles(pl.getView()));

        SongListFragment2 sl = openPage(a, 0, 0, SongListFragment2.class);
        tap(partAddButton(sl, "Verse"));
        assertEquals("Saved to the recent playlist (Repeat PlayList 1)", ShadowToast.getTextOfLatestToast());
        // parts.get(1) is "Verse". Exactly one link means the quick add went to the single
        // playlist.
        assertEquals(1, RepeatPlaylistDao.getRepeatPlaylistIdsForPart(a, parts.get(1).getId()).size());

        pl = openPage(a, 1, 1, PlaylistListFragment2.class);
        tap(row(pl.getView(), "Repeat PlayList 1"));
        // An open playlist lists its own row first and its parts after it.
        assertEquals(List.of("Repeat PlayList 1", "Verse"), listTitles(pl.getView()));

        sl = openPage(a, 0, 0, SongListFragment2.class);
        tap(partAddButton(sl, "Verse"));
        AlertDialog d = latestDialog();
        View dialogRow = findText(d.getWindow().getDecorView(), "Repeat PlayList 1");
        // The dialog row's checkbox sits two parents above the title text. It is ticked because
        // the part is already in this playlist.
        assertTrue(((CheckBox) ((View) dialogRow.getParent().getParent()).findViewById(R.id.checkBox)).isChecked());
        tap(dialogRow);
        d.dismiss();
        idle();
        // Unticking and then dismissing removes the link. After reopening the page, only the
        // playlist row is listed.
        assertEquals(List.of(), RepeatPlaylistDao.getRepeatPlaylistIdsForPart(a, parts.get(1).getId()));
        pl = openPage(a, 1, 1, PlaylistListFragment2.class);
        assertEquals(List.of("Repeat PlayList 1"), listTitles(pl.getView()));
    }

    /** Select -> Remove on a part of the open playlist: it leaves the playlist, on screen and stored; the part stays. */
    @Test
    public void selectRemoveTakesAPartOutOfTheOpenPlaylist() throws Exception {
        MainActivity a = launchWithParts();
        newPlaylist(a, null);
        SongListFragment2 sl = openPage(a, 0, 0, SongListFragment2.class);
        tap(partAddButton(sl, "Intro"));
        tap(partAddButton(sl, "Verse"));
        PlaylistListFragment2 pl = openPage(a, 1, 1, PlaylistListFragment2.class);
        tap(row(pl.getView(), "Repeat PlayList 1"));
        assertEquals(List.of("Repeat PlayList 1", "Intro", "Verse"), listTitles(pl.getView()));

        // The Select, Actions and Remove path on an open playlist drops only the playlist link for
        // the ticked part.
        tap(pl.getView(), "Select");
        tap(row(pl.getView(), "Verse"));
        tap(pl.getView(), "Actions");
        popupChoose(R.id.menu_item_remove_item);
        assertEquals(List.of("Repeat PlayList 1", "Intro"), listTitles(pl.getView()));
        assertEquals(List.of(), RepeatPlaylistDao.getRepeatPlaylistIdsForPart(a, parts.get(1).getId()));
        assertEquals(1, RepeatPlaylistDao.getRepeatPlaylistIdsForPart(a, parts.get(0).getId()).size());
        // Both parts are still stored for song 1, and "Intro" keeps its one playlist.
        assertEquals(2, RepeatPartDao.getRepeatPartsForSong(a, 1).size());
    }

    @Test
    public void renameSortReorderPartsAndDelete() throws Exception {
        MainActivity a = launchWithParts();
        newPlaylist(a, "B reps");
        PlaylistListFragment2 pl = newPlaylist(a, "A reps");
        tap(row(pl.getView(), "A reps").findViewById(R.id.img_rename_btn));
        answerInput("Zed", true);
        // Stored order is still creation order, and the rename is saved.
        assertEquals(List.of("B reps", "Zed"), names(a));
        pl.getView().findViewById(R.id._sortBtn).performClick();
        popupChoose(R.id.alphabet_reverse);
        assertEquals(List.of("Zed", "B reps"), listTitles(pl.getView()));
        pl.getView().findViewById(R.id._changeOrder).performClick();
        idle();
        // Dragging one place moves "Zed" from first to second, both on screen and in storage.
        dragRow(row(pl.getView(), "Zed").findViewById(R.id.btn_drag), 1);
        assertEquals(List.of("B reps", "Zed"), listTitles(pl.getView()));
        assertEquals(List.of("B reps", "Zed"), names(a));
        pl.getView().findViewById(R.id.closeBtnInChangeOrder).performClick();
        idle();

        // "Zed" open while parts are added from the library: they show up in it at once.
        tap(row(pl.getView(), "Zed"));
        SongListFragment2 sl = openPage(a, 0, 0, SongListFragment2.class);
        // No part has been added yet, so the quick add goes to "Zed", the playlist created last.
        tap(partAddButton(sl, "Intro"));   // the last created is the last used
        assertEquals("Saved to the recent playlist (Zed)", ShadowToast.getTextOfLatestToast());
        // "Intro" is already in a playlist now, so its button opens the check-list. Ticking "B
        // reps" there makes it the last used, and the next quick add of "Verse" goes to it.
        tickInDialog(partAddButton(sl, "Intro"), "B reps");   // ticking makes it the last used
        tap(partAddButton(sl, "Verse"));
        assertEquals("Saved to the recent playlist (B reps)", ShadowToast.getTextOfLatestToast());
        // After this each part is in both playlists, which the two-by-two check below confirms.
        tickInDialog(partAddButton(sl, "Verse"), "Zed");
        pl = openPage(a, 1, 1, PlaylistListFragment2.class);
        assertEquals(List.of("Zed", "Intro", "Verse"), listTitles(pl.getView()));   // live, while open

        pl.getView().findViewById(R.id._sortBtn).performClick();
        // Reverse start time puts "Verse" (200_000) ahead of "Intro" (0).
        popupChoose(R.id.by_start_time_reverse);
        assertEquals(List.of("Zed", "Verse", "Intro"), listTitles(pl.getView()));
        // Close it, then delete "B reps": its entries go with it.
        assertEquals(List.of(2, 2), List.of(RepeatPlaylistDao.getRepeatPlaylistIdsForPart(a, parts.get(0).getId()).size(),
                RepeatPlaylistDao.getRepeatPlaylistIdsForPart(a, parts.get(1).getId()).size()));
        // Tapping the open playlist's row closes it, so both playlist rows show again.
        tap(row(pl.getView(), "Zed"));
        assertEquals(List.of("B reps", "Zed"), listTitles(pl.getView()));
        pl.getView().findViewById(R.id._selectAllLayout).performClick();
        idle();
        tap(row(pl.getView(), "B reps"));
        pl.getView().findViewById(R.id.editBtn).performClick();
        popupChoose(R.id.menu_item_remove_item);
        assertEquals(List.of("Zed"), listTitles(pl.getView()));
        assertEquals(List.of("Zed"), names(a));
        // Deleting "B reps" also removed its entries, leaving each part in "Zed" only.
        assertEquals(1, RepeatPlaylistDao.getRepeatPlaylistIdsForPart(a, parts.get(0).getId()).size());
        assertEquals(1, RepeatPlaylistDao.getRepeatPlaylistIdsForPart(a, parts.get(1).getId()).size());
    }

    /**
     * The button must open the check-list, so the part has to be in a playlist already. Tapping
     * the title toggles that playlist's box, dismiss applies the change, and idle lets pending
     * work finish before the caller checks anything.
     */
    private static void tickInDialog(View button, String playlist) {
        tap(button);
        AlertDialog d = latestDialog();
        tap(findText(d.getWindow().getDecorView(), playlist));
        d.dismiss();
        idle();
    }
}
