/*
 * Static helpers that read and write song playlists in TablePlaylist2, joining TablePlaylistItem2
 * to find which playlists hold a given song. Some methods take an open SQLiteDatabase from the
 * caller, while others open a readable one through DatabaseProvider themselves. Every list except
 * the ids from getPlaylistIdsForSong comes back ordered by the SortOrder column, which
 * createPlaylist seeds from IdGenerator.nextId() and updatePlaylistSortOrder can later rewrite.
 * Only createPlaylist has side effects beyond the database: it records the new id as the latest
 * used playlist in preferences and fires a PLAYLIST_CREATED folder event.
 */
package com.renverio.app.musicplayer.database.repeat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.renverio.app.musicplayer.common.IdGenerator;
import com.renverio.app.musicplayer.DatabaseProvider;
import com.renverio.app.musicplayer.playlist.event.PlaylistFolderNotifier;
import com.renverio.app.musicplayer.library.playlist.SongPlaylist;
import com.renverio.app.musicplayer.settings3.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDao {

    /**
     * db.insert returns the new row id, or -1 if the insert fails; that value becomes the model
     * id, the stored preference and the id carried by the event.
     */
    public static SongPlaylist createPlaylist(Context context, SQLiteDatabase db, String title) {
        // The sort key comes from IdGenerator.nextId(), the same source RepeatPlaylistDao and
        // RepeatPlaylistItemDao use for their sort keys.
        long sortOrder = IdGenerator.nextId();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("SortOrder", sortOrder);

        long recordID = db.insert("TablePlaylist2", null, values);
        SongPlaylist newPlaylist = new SongPlaylist(recordID, title, sortOrder);

        // This runs after the insert because it needs the row id that the insert returns.
        PrefsHelper.putLong(context, "SONG_PLAY_LIST_LATEST_USED", newPlaylist.getId());

        // Listeners receive the model already built, with its row id, title and sort key.
        PlaylistFolderNotifier.getInstance().notifyFolderEvent(
                PlaylistFolderNotifier.FolderEvent.PLAYLIST_CREATED, newPlaylist);

        return newPlaylist;
    }

    /**
     * Returns the number of rows removed, which is 0 when no playlist has that id. This method
     * issues a delete only against TablePlaylist2.
     */
    public static int deletePlaylist(SQLiteDatabase db, long playlistId) {
        String where = "_id = ?";
        return db.delete(
                "TablePlaylist2",   // The table to delete from
                where,                     // The columns for the WHERE clause
                new String[]{Long.toString(playlistId)});
    }

    /**
     * Used by the methods that take a Context instead of a database handle.
     */
    private static SQLiteDatabase getReadableDatabase(Context context) {
        return DatabaseProvider.getInstance(context).getHelper().getReadableDatabase();
    }

    /**
     * Returns one id per matching item row, with no DISTINCT, so a song added twice to playlist 5
     * yields 5 twice. No ORDER BY is given, so the order is whatever SQLite returns.
     */
    public static List<Long> getPlaylistIdsForSong(Context context, long songId) {

        SQLiteDatabase db = getReadableDatabase(context);
        List<Long> playlistIds = new ArrayList<>();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The join pairs each playlist with its items through TablePlaylistItem2._playlistId, so
        // the song filter on the item side selects playlists.
        queryBuilder.setTables("TablePlaylist2 INNER JOIN TablePlaylistItem2"
                + " ON TablePlaylist2._id = TablePlaylistItem2._playlistId");

        String[] columns = new String[]{
                "TablePlaylist2._id",
        };
        String selection = "TablePlaylistItem2.songId = ?";
        String[] selectionArgs = new String[]{ Long.toString(songId) };

        Cursor cursor = queryBuilder.query(db, columns,
                selection, selectionArgs, null, null, null);

        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("TablePlaylist2._id"));

            playlistIds.add(id);
        }
        cursor.close();

        return playlistIds;
    }

    /**
     * Same join and filter as getPlaylistIdsForSong, but it returns titles ordered by the
     * playlist's SortOrder. Duplicates appear here too when a song occurs more than once in one
     * playlist.
     */
    public static List<String> getPlaylistNamesForSong(Context context, long songId) {
        List<String> playlistNames = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase(context);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("TablePlaylist2 INNER JOIN TablePlaylistItem2"
                + " ON TablePlaylist2._id = TablePlaylistItem2._playlistId");

        String[] columns = new String[]{
                "TablePlaylist2.title",
        };
        String selection = "TablePlaylistItem2.songId = ?";
        String[] selectionArgs = new String[]{ Long.toString(songId) };

        Cursor cursor = queryBuilder.query(db, columns,
                selection, selectionArgs, null, null, "TablePlaylist2.SortOrder");

        while (cursor.moveToNext()) {
            String name  = cursor.getString(cursor.getColumnIndex("TablePlaylist2.title"));

            playlistNames.add(name);
        }
        cursor.close();

        return playlistNames;
    }

    /**
     * Reads every playlist row into a model, in ascending SortOrder; an empty table gives an empty
     * list.
     */
    public static List<SongPlaylist> getAllPlaylists(SQLiteDatabase db) {
        List<SongPlaylist> playlists = new ArrayList<>();

        String sortOrder = "SortOrder";

        // A null projection returns all columns, which the loop needs for its _id, title and
        // SortOrder lookups.
        Cursor cursor = db.query(
                "TablePlaylist2",  // The table to query
                null,             // The array of columns to return (pass null to get all)
                null, // The columns for the WHERE clause
                null, // The values for the WHERE clause
                null,     // don't group the rows
                null,     // don't filter by row groups
                sortOrder        // The sort order
        );

        while(cursor.moveToNext()) {
            long recordId = cursor.getLong(cursor.getColumnIndex("_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            long sortOrderR = cursor.getLong(cursor.getColumnIndex("SortOrder"));

            SongPlaylist playlistModel = new SongPlaylist(recordId, title, sortOrderR);

            playlists.add(playlistModel);
        }
        cursor.close();

        return playlists;
    }

    /**
     * Uses the same ORDER BY as getAllPlaylists, so when sort keys are distinct, position i in
     * both lists refers to the same playlist.
     */
    public static List<String> getAllPlaylistNames(SQLiteDatabase db) {
        List<String> playlistNames = new ArrayList<>();

        String[] projection = {
                "title"
        };
        String sortOrder = "SortOrder";

        Cursor cursor = db.query(
                "TablePlaylist2",  // The table to query
                projection,             // The array of columns to return (pass null to get all)
                null, // The columns for the WHERE clause
                null, // The values for the WHERE clause
                null,     // don't group the rows
                null,     // don't filter by row groups
                sortOrder        // The sort order
        );

        while(cursor.moveToNext()) {
            String playlistName = cursor.getString(
                    cursor.getColumnIndex("title"));
            playlistNames.add(playlistName);
        }
        cursor.close();

        return playlistNames;
    }

    /**
     * Returns a list rather than a single model, and the list is empty when no row has that _id.
     * Unlike getAllPlaylists, it opens its own readable database from the Context.
     */
    public static List<SongPlaylist> getPlaylistById(Context context, long id) {
        List<SongPlaylist> playlists = new ArrayList<>();

        String sortOrder = "SortOrder";

        String selection = "_id = ?";
        String[] selectionArgs = new String[]{ Long.toString(id) };

        SQLiteDatabase db = getReadableDatabase(context);
        Cursor cursor = db.query(
                "TablePlaylist2",  // The table to query
                null,             // The array of columns to return (pass null to get all)
                selection, // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null,     // don't group the rows
                null,     // don't filter by row groups
                sortOrder        // The sort order
        );

        while(cursor.moveToNext()) {
            long recordId = cursor.getLong(cursor.getColumnIndex("_id"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            long sortOrderR = cursor.getLong(cursor.getColumnIndex("SortOrder"));

            SongPlaylist playlistModel = new SongPlaylist(recordId, title, sortOrderR);

            playlists.add(playlistModel);
        }
        cursor.close();

        return playlists;
    }

    /**
     * Only the title changes. The affected-row count from update is discarded, so an unknown id
     * passes silently, and no event is fired.
     */
    public static void renamePlaylist(SQLiteDatabase db, long playlistId, String newName) {
        ContentValues values = new ContentValues();
        values.put("title", newName);

        db.update(
                "TablePlaylist2",
                values,
                "_id = ?",
                new String[] { Long.toString(playlistId) });
    }

    /**
     * Reordering works by writing a new key here. The next read through getAllPlaylists or
     * getAllPlaylistNames places the playlist by that key.
     */
    public static void updatePlaylistSortOrder(SQLiteDatabase db, long playlistId, long newSortOrder) {
        ContentValues values = new ContentValues();
        values.put("SortOrder", newSortOrder);

        db.update(
                "TablePlaylist2",
                values,
                "_id = ?",
                new String[] { Long.toString(playlistId) });
    }

}
