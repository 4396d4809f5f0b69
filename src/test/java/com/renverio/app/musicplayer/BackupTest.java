/*
 * Checks backup and restore end to end through settings entries that users cannot see. The tables
 * are filled through the DAOs, each entry is clicked, and a file Uri is fed back as the document
 * picker's result. The database is compared before and after through a one-line text summary.
 * Backup finishes asynchronously, so the tests wait until its dialog has closed; restore is judged
 * by its toast and the summary. The second test shows that restore appends rows rather than
 * replacing them, except for favourites.
 */
package com.renverio.app.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;

import com.renverio.app.musicplayer.database.repeat.FavoriteDao;
import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.database.repeat.PlaylistItemDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistItemDao;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylist;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.SongPlaylist;
import com.renverio.app.musicplayer.settings.SettingsActivity;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import org.junit.Test;
import static com.renverio.app.musicplayer.SettingsTest.fragment;
import static com.renverio.app.musicplayer.SettingsTest.openSettings;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Backup and restore through the settings entries the code keeps hidden, answered with a file Uri. */
public class BackupTest extends HostTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by fillDatabase so later assertions can name the first song's title.
     */
    private List<MediaItem> library;

    private void emptyTables() {
        DbTransactions.writeWithTransaction(app, db -> {
            // Deletes every row of these six tables inside one transaction, leaving an empty
            // database to restore into.
            for (String table : new String[]{"TablePlaylist2", "TablePlaylistItem2", "RepeatPartItem2", "RepeatPlayList2", "RepeatPlaylistItem2", "favorite"}) {
                db.delete(table, null, null);
            }
        });
    }

    /** Playlist "Road" (2 songs), one favourite, part "Intro" of the first song in repeat playlist "Drill". */
    private void fillDatabase() {
        // The library needs at least three songs, since indices 0, 1 and 2 are used.
        library = SongModel.getInstance().getAllSongs(app);
        DbTransactions.writeWithTransaction(app, db -> {
            SongPlaylist road = PlaylistDao.createPlaylist(app, db, "Road");
            PlaylistItemDao.insertPlaylistItem(db, library.get(0), road.getId());
            PlaylistItemDao.insertPlaylistItem(db, library.get(1), road.getId());
            FavoriteDao.insertFavorite(db, library.get(2));
            PlaylistEntry intro = RepeatPartDao.createRepeatPart(db, library.get(0), 100000, 900000, "Intro");
            RepeatPlaylist drill = RepeatPlaylistDao.createRepeatPlaylist(app, db, "Drill");
            // The repeat playlist references the part just created, so a restore has to re-link it
            // to the restored part.
            RepeatPlaylistItemDao.addRepeatPartToPlaylist(db, intro, drill.getId());
        });
    }

    /** "title:songs" per playlist, favourite song ids, "name:start-end" per part, "title:part names" per repeat playlist. */
    private String describe() {
        // Order is playlists, favourite count, parts, then repeat playlists. The filled database
        // gives "Road:2 fav:1 Intro:100000-900000 Drill:Intro/<first title>". An empty one gives
        // "fav:0", because only the count is always printed.
        StringBuilder out = new StringBuilder();
        DbTransactions.readWith(app, db -> {
            for (SongPlaylist p : PlaylistDao.getAllPlaylists(db)) out.append(p.getTitle()).append(':').append(p.loadItems(app, db).size()).append(' ');
            // Favourites show only as a count, so a doubled favourite would read fav:2.
            out.append("fav:").append(FavoriteDao.getAllFavorites(app, db).size()).append(' ');
            for (long songId : RepeatPartDao.getAllSongIds(db)) {
                for (PlaylistEntry part : RepeatPartDao.getRepeatPartsForSong(app, songId)) {
                    out.append(part.getName()).append(':').append(part.getStartTime()).append('-').append(part.getEndTime()).append(' ');
                }
            }
            for (RepeatPlaylist p : RepeatPlaylistDao.getAllRepeatPlaylists(db)) {
                out.append(p.getTitle()).append(':');
                for (RepeatPlaylistEntry item : p.loadItems(app, db)) out.append(item.getName()).append('/').append(item.getSong().getTitle());
                out.append(' ');
            }
        });
        // trim drops the trailing space left by the last entry.
        return out.toString().trim();
    }

    /** Clicks the hidden entry through its preference, answers the document picker with a file Uri. */
    private ShadowActivity.IntentForResult pick(SettingsActivity settings, String key, int code, String action, File file) {
        Preference entry = fragment(settings).findPreference(key);
        // The entry must stay invisible, yet performClick through the Preference still runs its
        // handler.
        assertFalse(key + " stays hidden", entry.isVisible());
        entry.performClick();
        // The click must have started the picker with the expected request code and action.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);
        assertEquals(action, request.intent.getAction());
        // Answers the request as if the user had picked this file.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return request;
    }

    @Test
    public void backupWrittenAndRestoredIntoEmptyDatabase() throws Exception {
        fillDatabase();
        String before = describe();
        assertEquals("Road:2 fav:1 Intro:100000-900000 Drill:Intro/" + library.get(0).getTitle(), before);

        SettingsActivity settings = openSettings();
        // The backup entry's title must not be found on screen, since the entry is hidden.
        assertNull(findText(settings.getWindow().getDecorView(), "Back up playlists and repeat parts"));
        File file = new File(app.getFilesDir(), "backup.json");
        pick(settings, "backup_files", 43, Intent.ACTION_CREATE_DOCUMENT, file);
        // Waits up to 20000 ms for a dialog that has appeared and closed again, which marks the
        // end of the backup write.
        assertTrue("backup written", idleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 20000));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"Road\""));

        emptyTables();
        // With the six tables emptied, only the always-printed favourite count remains.
        assertEquals("fav:0", describe());
        pick(settings, "restore_files", 42, Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals("Restore is done.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, describe());
    }

    @Test
    public void restoreAddsNewRowsKeepsFavouritesSingleAndRejectsBadFiles() throws Exception {
        fillDatabase();
        SettingsActivity settings = openSettings();
        File file = new File(app.getFilesDir(), "backup.json");
        pick(settings, "backup_files", 43, Intent.ACTION_CREATE_DOCUMENT, file);
        // Same wait as in the first test, here only requiring that the latest dialog has closed.
        assertTrue(idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000));

        // Restored over the same data: playlists and parts come again as new rows, the repeat playlist
        // points at the new part, the favourite is not doubled.
        pick(settings, "restore_files", 42, Intent.ACTION_OPEN_DOCUMENT, file);
        String title = library.get(0).getTitle();
        // Restoring over the same data prints each playlist, part and repeat playlist twice but
        // the favourite once.
        assertEquals("Road:2 Road:2 fav:1 Intro:100000-900000 Intro:100000-900000 Drill:Intro/" + title + " Drill:Intro/" + title, describe());
        List<Long> partIds = new ArrayList<>();
        DbTransactions.readWith(app, db -> {
            // Collects the part id targeted by each repeat playlist's first item. Two distinct ids
            // show that each Drill copy points at its own part.
            for (RepeatPlaylist p : RepeatPlaylistDao.getAllRepeatPlaylists(db)) partIds.add(p.loadItems(app, db).get(0).getTarget().getId());
        });
        assertEquals(2, partIds.stream().distinct().count());

        // A file that is no backup: failure toast, nothing added.
        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        String now = describe();
        // The file now holds text that is not JSON.
        pick(settings, "restore_files", 42, Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals("Restore failed.", ShadowToast.getTextOfLatestToast());
        // Equal summaries show that the failed restore added no rows.
        assertEquals(now, describe());

        // A cancelled picker writes nothing.
        File untouched = new File(app.getFilesDir(), "none.json");
        // This skips pick's hidden check and asserts. The cancel is answered with a Uri, so a
        // write would have a target if the cancel were ignored.
        fragment(settings).findPreference("backup_files").performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(untouched)));
        idle();
        // The file was never created, so the cancelled result wrote nothing.
        assertFalse(untouched.exists());
    }
}
