/*
 * Static helpers that read and write repeat playlists in RepeatPlayList2, following the same
 * pattern as PlaylistDao for song playlists. Rows of RepeatPlaylistItem2 link to a repeat playlist
 * through _repeatPlaylistId and to a repeat part through _repeatPartItemId, and the two "ForPart"
 * queries join on these links. Creating a repeat playlist records its id under
 * REPEAT_PLAY_LIST_LATEST_USED and fires a PLAYLIST_CREATED event through PlaylistNotifier. Unlike
 * PlaylistDao.getPlaylistById, getRepeatPlaylistById takes the database from the caller.
 */
package com.renverio.app.musicplayer.database.repeat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.renverio.app.musicplayer.common.IdGenerator;
import com.renverio.app.musicplayer.playlist.event.PlaylistNotifier;
import com.renverio.app.musicplayer.DatabaseProvider;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylist;
import com.renverio.app.musicplayer.settings3.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class RepeatPlaylistDao {

    /**
     * The model is built from the id that db.insert returns, which is -1 if the insert fails, and
     * that same id is then saved and announced.
     */
    public static RepeatPlaylist createRepeatPlaylist(Context context, SQLiteDatabase db, String title) {
        // The sort key comes from IdGenerator.nextId(), so a new repeat playlist sorts by wherever
        // that value falls among the existing keys.
        long sortOrder = IdGenerator.nextId();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("SortOrder", sortOrder);

        long recordID = db.insert("RepeatPlayList2", null, values);
        RepeatPlaylist newPlaylist = new RepeatPlaylist(recordID, title, sortOrder);

        // This key is separate from the one PlaylistDao writes, so song playlists and repeat
        // playlists each keep their own latest used id.
        PrefsHelper.putLong(context, "REPEAT_PLAY_LIST_LATEST_USED", newPlaylist.getId());

        // The event goes through PlaylistNotifier, not the PlaylistFolderNotifier that PlaylistDao
        // uses.
        PlaylistNotifier.getInstance().notifyPlaylistEvent(
                PlaylistNotifier.PlaylistEvent.PLAYLIST_CREATED, newPlaylist);

        return newPlaylist;
    }

    /**
     * Returns the number of rows removed. Only RepeatPlayList2 is targeted; item rows are removed
     * by RepeatPlaylistItemDao.deleteItemsByPlaylist when it is called.
     */
    public static int deleteRepeatPlaylist(SQLiteDatabase db, long playlistId) {
        String where = "_id = ?";

        return db.delete(
                "RepeatPlayList2",   // The table to delete from
                where,                     // The columns for the WHERE clause
                new String[]{Long.toString(playlistId)});
    }

    /**
     * Titles only, in ascending SortOrder, matching the order of getAllRepeatPlaylists when sort
     * keys are distinct.
     */
    public static List<String> getAllRepeatPlaylistNames(SQLiteDatabase db) {
        List<String> repeatPlaylistNames = new ArrayList<>();

        String[] projection = {
                "title"
        };
        String sortOrder = "SortOrder";

        Cursor cursor = db.query(
                "RepeatPlayList2",  // The table to query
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
            repeatPlaylistNames.add(playlistName);
        }
        cursor.close();

        return repeatPlaylistNames;
    }

    /**
     * Opens a readable database for the methods that take only a Context.
     */
    private static SQLiteDatabase getReadableDatabase(Context context) {
        return DatabaseProvider.getInstance(context).getHelper().getReadableDatabase();
    }

    /**
     * Finds the repeat playlists that contain a given repeat part. With no DISTINCT, a part added
     * twice to one playlist yields that playlist's id twice, and the order is unspecified.
     */
    public static List<Long> getRepeatPlaylistIdsForPart(Context context, long repeatPartItemId) {
        SQLiteDatabase db = getReadableDatabase(context);
        List<Long> repeatPlaylistIds = new ArrayList<>();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The join ties each repeat playlist to its item rows, so the filter on _repeatPartItemId
        // selects playlists.
        queryBuilder.setTables("RepeatPlayList2 INNER JOIN RepeatPlaylistItem2"
                + " ON RepeatPlayList2._id = RepeatPlaylistItem2._repeatPlaylistId");

        String[] columns = new String[]{
                "RepeatPlayList2._id",
        };
        String selection = "RepeatPlaylistItem2._repeatPartItemId = ?";
        String[] selectionArgs = new String[]{ Long.toString(repeatPartItemId) };

        Cursor cursor = queryBuilder.query(db, columns,
                selection, selectionArgs, null, null, null);

        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("RepeatPlayList2._id"));

            repeatPlaylistIds.add(id);
        }
        cursor.close();

        return repeatPlaylistIds;
    }

    /**
     * Same join and filter as getRepeatPlaylistIdsForPart, returning titles ordered by the repeat
     * playlist's SortOrder.
     */
    public static List<String> getRepeatPlaylistNamesForPart(
            Context context, long repeatPartItemId) {
        SQLiteDatabase db = getReadableDatabase(context);
        List<String> repeatPlaylistNames = new ArrayList<>();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("RepeatPlayList2 INNER JOIN RepeatPlaylistItem2"
                + " ON RepeatPlayList2._id = RepeatPlaylistItem2._repeatPlaylistId");

        String[] columns = new String[]{
                "RepeatPlayList2.title",
        };
        String selection = "RepeatPlaylistItem2._repeatPartItemId = ?";
        String[] selectionArgs = new String[]{ Long.toString(repeatPartItemId) };

        Cursor cursor = queryBuilder.query(db, columns,
                selection, selectionArgs, null, null, "RepeatPlayList2.SortOrder");

        while (cursor.moveToNext()) {
            String name  = cursor.getString(cursor.getColumnIndex("RepeatPlayList2.title"));

            repeatPlaylistNames.add(name);
        }
        cursor.close();

        return repeatPlaylistNames;
    }

    /**
     * Reads every repeat playlist into a model, in ascending SortOrder, and returns an empty list
     * when the table is empty.
     */
    public static List<RepeatPlaylist> getAllRepeatPlaylists(SQLiteDatabase db) {
        List<RepeatPlaylist> playlists = new ArrayList<>();

        String sortOrder = "SortOrder";

        // A null projection returns all columns, which the loop needs for its _id, title and
        // SortOrder lookups.
        Cursor cursor = db.query(
                "RepeatPlayList2",  // The table to query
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
            long sortOrderV = cursor.getLong(cursor.getColumnIndex("SortOrder"));

            RepeatPlaylist playlistModel = new RepeatPlaylist(recordId, title, sortOrderV);

            playlists.add(playlistModel);
        }
        cursor.close();

        return playlists;
    }

    /**
     * Returns an empty list when no row has that _id; otherwise it returns the matching rows as
     * models.
     */
    public static List<RepeatPlaylist> getRepeatPlaylistById(SQLiteDatabase db, long id) {
        List<RepeatPlaylist> playlists = new ArrayList<>();

        String sortOrder = "SortOrder";

        String selection = "_id = ?";
        String[] selectionArgs = new String[]{ Long.toString(id) };

        Cursor cursor = db.query(
                "RepeatPlayList2",  // The table to query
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
            long sortOrderV = cursor.getLong(cursor.getColumnIndex("SortOrder"));

            RepeatPlaylist playlistModel = new RepeatPlaylist(recordId, title, sortOrderV);

            playlists.add(playlistModel);
        }
        cursor.close();

        return playlists;
    }

    /**
     * Only the title changes. The update count is discarded, so an unknown id has no effect and
     * gives no signal, and no event is fired.
     */
    public static void renameRepeatPlaylist(SQLiteDatabase db, long playlistId, String newName) {
        ContentValues values = new ContentValues();
        values.put("title", newName);

        db.update(
                "RepeatPlayList2",
                values,
                "_id = ?",
                new String[] { Long.toString(playlistId) });
    }

    /**
     * Moving a repeat playlist means writing a new key here, which takes effect on the next
     * SortOrder-ordered read.
     */
    public static void updateRepeatPlaylistSortOrder(SQLiteDatabase db, long playlistId, long newSortOrder) {
        ContentValues values = new ContentValues();
        values.put("SortOrder", newSortOrder);

        db.update(
                "RepeatPlayList2",
                values,
                "_id = ?",
                new String[] { Long.toString(playlistId) });
    }

}
