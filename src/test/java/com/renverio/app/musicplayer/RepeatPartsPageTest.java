/*
 * Robolectric tests for the repeat parts page, driven through the UI the way a user would.
 * partsPage first runs autoGenerate on "Morning Scale" in the library list that launch shows, then
 * opens the parts page and returns its view. Each test launches the app and goes through partsPage
 * before it taps anything. Part rows appear only after the song row is expanded with btnSettings,
 * and the text "00:00" is how the tests find a part row.
 */
package com.renverio.app.musicplayer;

import static com.renverio.app.musicplayer.SongRowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistDao;
import com.renverio.app.musicplayer.fragments.RepeatPartListFragment;
import com.renverio.app.musicplayer.fragments.SongListFragment2;
import com.renverio.app.musicplayer.library.playlist.PlaybackQueue;
import com.renverio.app.musicplayer.playback.PlaybackManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The Repeat parts page (songs with parts, expand, play song + parts, add parts to a repeat playlist, remove). */
public class RepeatPartsPageTest extends HostTest {

    /**
     * autoGenerate must succeed before the page opens, since only songs with parts are listed and
     * the page would otherwise be empty.
     */
    static View partsPage(MainActivity a) throws Exception {
        assertTrue(autoGenerate(shownFragment(a, SongListFragment2.class).getView(), "Morning Scale"));
        return openPage(a, 3, -1, RepeatPartListFragment.class).getView();
    }

    @Test
    public void songWithPartsExpandsAndPlaysWithItsParts() throws Exception {
        MainActivity a = launchMain();
        View parts = partsPage(a);
        // Only the song that has parts is listed.
        assertNotNull(findText(parts, "Morning Scale"));
        assertNull(findText(parts, "City Lights"));
        // Part rows stay hidden until the song row is expanded.
        assertNull(findText(parts, "00:00"));

        tap(row(parts, "Morning Scale").findViewById(R.id.btnSettings));
        assertNotNull(findText(parts, "00:00"));
        assertNotNull(findText(parts, "Edit repeat part"));

        // Clearing the recorded services first makes the next check see only a service started by
        // the tap below.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        tap(findText(parts, "Morning Scale"));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The player is read back as a PlaybackQueue. Two entries means the song was queued
        // together with its parts.
        PlaybackQueue queue = (PlaybackQueue) PlaybackManager.getInstance(a).getPlayer();
        assertEquals(2, queue.size());

        // Fold: the part rows go.
        tap(row(parts, "Morning Scale").findViewById(R.id.btnSettings));
        assertNull(findText(parts, "00:00"));
    }

    @Test
    public void selectedPartsGoToARepeatPlaylistOrAreRemoved() throws Exception {
        MainActivity a = launchMain();
        View parts = partsPage(a);
        long song = songId("Morning Scale");
        // The id of the first stored part of the song, used below to ask which repeat playlists
        // hold it.
        long part = RepeatPartDao.getRepeatPartsForSong(a, song).get(0).getId();
        tap(row(parts, "Morning Scale").findViewById(R.id.btnSettings));

        // Nothing selected: no dialog, nothing written.
        tap(parts, "Select");
        tap(parts, "Actions");
        popupChoose(R.id.menu_item_add_to_playlist);
        // With nothing ticked, add-to-playlist must open no dialog at all.
        assertNull(dialog());

        tap(parts, "Select");
        tap(findText(parts, "00:00"));
        tap(parts, "Actions");
        popupChoose(R.id.menu_item_add_to_playlist);
        // No repeat playlist yet: the name prompt comes over the chooser.
        clickInDialog("OK");
        clickInDialog("OK");
        List<String> lists = RepeatPlaylistDao.getRepeatPlaylistNamesForPart(a, part);
        assertEquals(List.of("Repeat PlayList 1"), lists);

        tap(parts, "Select");
        // Select starts with nothing ticked: the last selection does not stay on the parts.
        android.widget.CheckBox box = row(parts, "00:00").findViewById(R.id.checkBox);
        assertFalse(box.isChecked());
        tap(findText(parts, "00:00"));
        assertTrue(box.isChecked());
        tap(parts, "Actions");
        popupChoose(R.id.menu_item_remove_item);
        // Remove deletes the stored parts themselves, not just a playlist link. A count of zero
        // after ticking one row shows the song had that single part.
        assertEquals(0, RepeatPartDao.getRepeatPartsForSong(a, song).size());
        assertNull(findText(parts, "00:00"));
    }
}
