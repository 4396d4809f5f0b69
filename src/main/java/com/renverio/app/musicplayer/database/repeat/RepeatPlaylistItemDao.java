/*
 * Stores repeat parts, each a song with a start and end time and a section name, as rows of
 * RepeatPlaylistItem2 under a repeat playlist. Both add methods go through insertItem and then
 * notify ListChangeNotifier once per call. Reads turn each row back into a RepeatPlaylistEntry
 * through readItem, which resolves the song via SongModel. Section-name and range updates are
 * keyed by _repeatPartItemId, so they reach every row that copies that part, while sort-order
 * updates and single deletes use the row's own _id.
 */
package com.renverio.app.musicplayer.database.repeat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renverio.app.musicplayer.common.IdGenerator;
import com.renverio.app.musicplayer.events.ListChangeNotifier;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylistItem;

import java.util.ArrayList;
import java.util.List;

public class RepeatPlaylistItemDao {

    /**
     * Inserts a single row and notifies with the one new entry.
     */
    public static RepeatPlaylistEntry addRepeatPartToPlaylist(
            SQLiteDatabase db, PlaylistEntry repeatPart, long playlistId) {
        RepeatPlaylistEntry result = insertItem(db, repeatPart, playlistId);

        ListChangeNotifier.notifyItemChanged(result);

        return result;
    }

    /**
     * Each part is inserted as a separate db.insert call. One notification follows the loop with
     * every new entry, and it fires even when the input list is empty.
     */
    public static List<RepeatPlaylistEntry> addRepeatPartsToPlaylist(
            SQLiteDatabase db, List<PlaylistEntry> repeatParts, long playlistId) {
        List<RepeatPlaylistEntry> addedList = new ArrayList<>();
        for (PlaylistEntry repeatPart : repeatParts) {
            RepeatPlaylistEntry newItem = insertItem(db, repeatPart, playlistId);
            addedList.add(newItem);
        }

        ListChangeNotifier.notifyItemsChanged(addedList);

        return addedList;
    }

    /**
     * Keyed by the row's own _id, so only this one placement moves, even if the same part sits in
     * other playlists.
     */
    public static void updateItemSortOrder(SQLiteDatabase db, long itemId, long newSortOrder) {
        ContentValues values = new ContentValues();
        values.put("SortOrder", newSortOrder);

        db.update(
                "RepeatPlaylistItem2",
                values,
                "_id=?",
                new String[] { Long.toString(itemId) });
    }

    /**
     * The row gets its own sort key from IdGenerator rather than the part's order. The returned
     * entry wraps the caller's repeatPart object instead of re-reading the row.
     */
    private static RepeatPlaylistEntry insertItem(SQLiteDatabase db, PlaylistEntry repeatPart, long playlistId) {
        long sortOrder = IdGenerator.nextId();
        ContentValues values = new ContentValues();
        values.put("songId", repeatPart.getSong().getSongId());

        values.put("_repeatPlaylistId", playlistId);
        // _repeatPartItemId links the row back to its part. RepeatPlaylistDao's joins and
        // updateItemSectionName and updateItemRange all key on this column.
        values.put("_repeatPartItemId", repeatPart.getId());

        // Times are stored exactly as the part reports them, and readItem reads them back into
        // startTimeUs and endTimeUs.
        values.put("uSecStart", repeatPart.getStartTime());
        values.put("uSecEnd", repeatPart.getEndTime());
        values.put("sectionName", repeatPart.getName());

        values.put("SortOrder", sortOrder);

        long recordID = db.insert("RepeatPlaylistItem2", null, values);

        RepeatPlaylistEntry result = new RepeatPlaylistEntry(
                recordID, playlistId, repeatPart, sortOrder);
        return result;
    }

    /**
     * The cursor must be on a row that includes all of these columns, which the null projections
     * in getAllItems and getItemsForPlaylist provide.
     */
    private static RepeatPlaylistEntry readItem(Context context, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long songId = cursor.getLong(cursor.getColumnIndex("songId"));

        long playlistId = cursor.getLong(cursor.getColumnIndex("_repeatPlaylistId"));
        long partItemId = cursor.getLong(cursor.getColumnIndex("_repeatPartItemId"));

        long startTimeUs = cursor.getLong(cursor.getColumnIndex("uSecStart"));
        long endTimeUs = cursor.getLong(cursor.getColumnIndex("uSecEnd"));

        String sectionName = cursor.getString(cursor.getColumnIndex("sectionName"));

        long sortOrder = cursor.getLong(cursor.getColumnIndex("SortOrder"));

        // One SongModel lookup runs per row, so reading a playlist of n items makes n lookups.
        MediaItem song = SongModel.getInstance().getSong(context, songId);

        // The rebuilt part gets an empty string after the section name, and the row's SortOrder
        // serves as the sort key for both the part and the entry.
        RepeatPlaylistItem intermediate = new RepeatPlaylistItem(partItemId, song,
                startTimeUs, endTimeUs, sectionName, "", sortOrder);
        return new RepeatPlaylistEntry(id, playlistId, intermediate, sortOrder);
    }

    /**
     * Removes one row by its _id and returns the count, which is 0 when the id is absent.
     */
    public static int deleteItem(SQLiteDatabase db, long id) {
        String where = "_id = ?";

        return db.delete(
                "RepeatPlaylistItem2",   // The table to delete from
                where,                     // The columns for the WHERE clause
                new String[]{Long.toString(id)});
    }

    /**
     * Removes every row of one repeat playlist and returns how many were deleted.
     */
    public static int deleteItemsByPlaylist(SQLiteDatabase db, long repeatPlaylistId) {
        String where = "_repeatPlaylistId = ?";

        return db.delete(
                "RepeatPlaylistItem2",   // The table to delete from
                where,                     // The columns for the WHERE clause
                new String[]{Long.toString(repeatPlaylistId)});
    }

    /**
     * Both ids must match, so the part leaves only this playlist and stays in any others. If the
     * part appears twice in this playlist, both rows go.
     */
    public static int deleteItemByPlaylistAndPart(
            SQLiteDatabase db, long repeatPlaylistId, long repeatPartId) {
        String where = "_repeatPlaylistId = ? AND _repeatPartItemId = ?";

        return db.delete(
                "RepeatPlaylistItem2",   // The table to delete from
                where,                     // The columns for the WHERE clause
                new String[]{ Long.toString(repeatPlaylistId), Long.toString(repeatPartId)});
    }

    /**
     * Removes the song's parts from every repeat playlist at once.
     */
    public static int deleteItemsBySong(SQLiteDatabase db, long songId) {
        String where = "songId = ?";

        return db.delete(
                "RepeatPlaylistItem2",   // The table to delete from
                where,                     // The columns for the WHERE clause
                new String[]{Long.toString(songId)});
    }

    /**
     * Returns rows from all repeat playlists interleaved by SortOrder, not grouped by playlist.
     */
    public static List<RepeatPlaylistEntry> getAllItems(Context context, SQLiteDatabase db) {
        List<RepeatPlaylistEntry> list = new ArrayList<>();

        String sortOrder = "SortOrder";

        Cursor cursor = db.query(
                "RepeatPlaylistItem2",  // The table to query
                null,             // The array of columns to return (pass null to get all)
                null, // The columns for the WHERE clause
                null, // The values for the WHERE clause
                null,     // don't group the rows
                null,     // don't filter by row groups
                sortOrder        // The sort order
        );

        while(cursor.moveToNext()) {
            RepeatPlaylistEntry item = readItem(context, cursor);
            if (item != null) {
                list.add(item);
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Returns one playlist's rows in ascending SortOrder, which is their display order after
     * updateItemSortOrder changes.
     */
    public static List<RepeatPlaylistEntry> getItemsForPlaylist(Context context,
                                                                SQLiteDatabase db,
                                                                long playlistId) {
        List<RepeatPlaylistEntry> list = new ArrayList<>();

        String where = "_repeatPlaylistId = ?";
        String[] whereArgs = new String[] { Long.toString(playlistId) };

        String sortOrder = "SortOrder";

        Cursor cursor = db.query(
                "RepeatPlaylistItem2",  // The table to query
                null,             // The array of columns to return (pass null to get all)
                where, // The columns for the WHERE clause
                whereArgs, // The values for the WHERE clause
                null,     // don't group the rows
                null,     // don't filter by row groups
                sortOrder        // The sort order
        );

        while(cursor.moveToNext()) {
            RepeatPlaylistEntry item = readItem(context, cursor);
            if (item != null) {
                list.add(item);
            }
        }
        cursor.close();

        return list;
    }

    /**
     * If part 7 sits in repeat playlists 1 and 3, both rows get the new name, because the key is
     * the part id and not the row id.
     */
    public static void updateItemSectionName(SQLiteDatabase  db, long repeatPartId, String newName) {
        ContentValues values = new ContentValues();
        values.put("sectionName", newName);

        db.update(
                "RepeatPlaylistItem2",
                values,
                "_repeatPartItemId = ?",
                new String[] { Long.toString(repeatPartId) });
    }

    /**
     * Both bounds are written as given, with no check here that uSecStart is below uSecEnd. Like
     * the rename, this reaches every row that holds the part.
     */
    public static void updateItemRange(SQLiteDatabase db, long repeatPartId, long uSecStart, long uSecEnd) {
        ContentValues values = new ContentValues();
        values.put("uSecStart", uSecStart);
        values.put("uSecEnd", uSecEnd);

        db.update(
                "RepeatPlaylistItem2",
                values,
                "_repeatPartItemId = ?",
                new String[] { Long.toString(repeatPartId) });
    }

}
