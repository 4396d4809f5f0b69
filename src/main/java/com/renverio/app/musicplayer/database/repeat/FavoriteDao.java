/*
 * Stores favourite songs in the favorite table, copying each song's metadata into its row together
 * with a SortOrder value. Reading turns each row back into an OrderedSongEntry. It uses the live
 * library song from SongModel when one exists and otherwise a PlaceholderSong built from the
 * stored columns. Every method works on a database supplied by the caller; the read path also
 * needs a Context for the library lookup. getAllFavorites returns rows sorted by SortOrder, and
 * updateSortOrder rewrites that value for one row to change its place.
 */
package com.renverio.app.musicplayer.database.repeat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.PlaceholderSong;
import com.renverio.app.musicplayer.common.IdGenerator;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.library.playlist.OrderedSongEntry;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDao {

    /**
     * Targets the row by its _id, not by songId, so only that one favourite entry moves;
     * getAllFavorites sorts by the new value.
     */
    public static void updateSortOrder(@NonNull SQLiteDatabase database, long id, long sortOrder) {
        ContentValues values = new ContentValues();
        values.put("SortOrder", sortOrder);

        // Which row to update, based on the row id
        database.update("favorite",
                values,
                "_id = ?",
                new String[] {Long.toString(id)});
    }

    public static OrderedSongEntry insertFavorite(SQLiteDatabase database, MediaItem item) {
        // SortOrder is taken from IdGenerator.nextId() and stored with the row, so the entry's
        // place in getAllFavorites follows that value until updateSortOrder changes it.
        long sortOrder = IdGenerator.nextId();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("songId", item.getSongId());
        values.put("title", item.getTitle());
        values.put("path", item.getFilePath());
        values.put("artist", item.getArtist());
        values.put("albumId", item.getAlbumId());
        values.put("durationMs", item.getDurationMs());
        values.put("album", item.getAlbum());
        values.put("size", item.getFileSize());
        values.put("SortOrder", sortOrder);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = database.insert("favorite", null, values);

        // SQLiteDatabase.insert returns -1 when the insert fails, and that value is passed into
        // the entry as its row id unchanged.
        return new OrderedSongEntry(newRowId, item, sortOrder);
    }


    /**
     * Relies on the cursor carrying every favorite column, which the null projection in
     * getAllFavorites provides.
     */
    protected static OrderedSongEntry readFavorite(Context context, Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        long songId = cursor.getLong(cursor.getColumnIndex("songId"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String filePath = cursor.getString(cursor.getColumnIndex("path"));
        String artist = cursor.getString(cursor.getColumnIndex("artist"));
        long albumId = cursor.getLong(cursor.getColumnIndex("albumId"));
        long durationMs = cursor.getLong(cursor.getColumnIndex("durationMs"));
        String album = cursor.getString(cursor.getColumnIndex("album"));
        long sortOrder = cursor.getLong(cursor.getColumnIndex("SortOrder"));

        // The library copy wins whenever SongModel still has the song; the stored columns are used
        // only to build the placeholder, which gets 0 as its last constructor argument.
        MediaItem mediaItem = SongModel.getInstance().getSong(context, songId);
        if(mediaItem == null) {
            mediaItem = new PlaceholderSong(songId, title, filePath, artist, albumId, durationMs, album, 0);
        }

        return new OrderedSongEntry(rowId,
                mediaItem,
                sortOrder);
    }

    /**
     * Removes every favorite row for the song and returns how many rows went, so duplicate rows
     * for one song are all cleared.
     */
    public static int deleteBySongId(@NonNull SQLiteDatabase database, long mediaId) {
        int rowsAffected = database.delete("favorite",
                "songId = ?",
                new String[] {Long.toString(mediaId)});
        return rowsAffected;
    }

    /**
     * Only songId is projected because only existence matters: any matching row sets true, and no
     * match leaves false.
     */
    public static boolean isFavorite(@NonNull SQLiteDatabase database, long mediaId) {
        String[] projection = {
                "songId"
        };
        Cursor cursor = database.query("favorite",
                projection,
                "songId = ?",
                new String[] {Long.toString(mediaId)},
                null,
                null,
                null);

        boolean result = false;

        while(cursor.moveToNext()) {
            result = true;
        }

        cursor.close();

        return result;
    }


    public static List<OrderedSongEntry> getAllFavorites(@NonNull Context context,
                                                         @NonNull SQLiteDatabase database) {
        List<OrderedSongEntry> result = new ArrayList<>();

        // A null projection reads all columns, which readFavorite needs; the rows come back in
        // ascending SortOrder.
        Cursor cursor = database.query("favorite",
                null,
                null,
                null,
                null,
                null,
                "SortOrder"
        );

        while(cursor.moveToNext()) {
            OrderedSongEntry offlineSong = readFavorite(context, cursor);
            result.add(offlineSong);
        }

        cursor.close();

        return result;
    }
}
