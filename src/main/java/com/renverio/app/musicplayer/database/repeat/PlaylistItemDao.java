/*
 * Stores playlist entries in TablePlaylistItem2. Each row copies the song's metadata and carries
 * the owning playlist id in _playlistId and a SortOrder value. Reading a playlist filters by
 * _playlistId, orders by SortOrder and rebuilds each row as a PlaylistSong. That PlaylistSong
 * wraps the live library song from SongModel, or a PlaceholderSong made from the stored columns
 * when the library lacks it. Deletion can target one entry by row id, a whole playlist, a song
 * across all playlists, or a song within one playlist; every method uses the database the caller
 * passes in.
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
import com.renverio.app.musicplayer.library.playlist.PlaylistSong;

import java.util.ArrayList;
import java.util.List;

public class PlaylistItemDao {

    /**
     * Identifies the entry by its row _id, so when a song appears twice in a playlist only this
     * occurrence is moved.
     */
    public static void updateSortOrder(@NonNull SQLiteDatabase database, long id, long sortOrder) {
        ContentValues values = new ContentValues();
        values.put("SortOrder", sortOrder);

        // Which row to update, based on the row id
        database.update("TablePlaylistItem2",
                values,
                "_id = ?",
                new String[] {Long.toString(id)});
    }

    /**
     * Adds a new song
     */
    public static PlaylistSong insertPlaylistItem(SQLiteDatabase database,
                                                  MediaItem mediaItem,
                                                  long playlistId) {

        // The row's SortOrder is seeded from IdGenerator.nextId(); getPlaylistItems orders by this
        // column until updateSortOrder rewrites it.
        long sortOrder = IdGenerator.nextId();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("songId", mediaItem.getSongId());
        values.put("title", mediaItem.getTitle());
        values.put("path", mediaItem.getFilePath());
        values.put("artist", mediaItem.getArtist());
        values.put("albumId", mediaItem.getAlbumId());
        values.put("durationMs", mediaItem.getDurationMs());
        values.put("album", mediaItem.getAlbum());
        values.put("size", mediaItem.getFileSize());
        values.put("SortOrder", sortOrder);
        values.put("_playlistId", playlistId);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = database.insert("TablePlaylistItem2", null, values);

        return new PlaylistSong(newRowId, playlistId, sortOrder, mediaItem);
    }


    /**
     * Needs a cursor holding all entry columns, which the null projection in getPlaylistItems
     * supplies. The library song is preferred, and the stored columns only build the placeholder,
     * which receives 0 as its final constructor argument.
     */
    private static PlaylistSong readPlaylistItem(Context context, Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        long songId = cursor.getLong(cursor.getColumnIndex("songId"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String filePath = cursor.getString(cursor.getColumnIndex("path"));
        String artist = cursor.getString(cursor.getColumnIndex("artist"));
        long albumId = cursor.getLong(cursor.getColumnIndex("albumId"));
        long durationMs = cursor.getLong(cursor.getColumnIndex("durationMs"));
        String album = cursor.getString(cursor.getColumnIndex("album"));
        long sortOrder = cursor.getLong(cursor.getColumnIndex("SortOrder"));
        long playlistId = cursor.getLong(cursor.getColumnIndex("_playlistId"));

        MediaItem mediaItem = SongModel.getInstance().getSong(context, songId);
        if(mediaItem == null) {
            mediaItem = new PlaceholderSong(songId, title, filePath, artist, albumId, durationMs, album, 0);
        }

        return new PlaylistSong(rowId, playlistId, sortOrder, mediaItem);
    }

    /**
     * Deletes a single entry by its row _id, leaving other occurrences of the same song in place.
     */
    public static int deleteById(@NonNull SQLiteDatabase database, long id) {
        // Define 'where' part of query.
        int rowsAffected = database.delete("TablePlaylistItem2",
                "_id = ?",
                new String[] {Long.toString(id)});
        return rowsAffected;
    }

    /**
     * Empties one playlist by deleting every entry that carries its id.
     */
    public static int deleteByPlaylistId(@NonNull SQLiteDatabase database, long playlistId) {
        // Define 'where' part of query.
        int rowsAffected = database.delete("TablePlaylistItem2",
                "_playlistId = ?",
                new String[] {Long.toString(playlistId)});
        return rowsAffected;
    }


    /**
     * Removes the song from every playlist at once.
     */
    public static int deleteBySongId(@NonNull SQLiteDatabase database, long songId) {
        // Define 'where' part of query.
        int rowsAffected = database.delete("TablePlaylistItem2",
                "songId = ?",
                new String[] {Long.toString(songId)});
        return rowsAffected;
    }

    /**
     * Both conditions must hold, so every copy of the song in this one playlist is removed while
     * other playlists keep theirs.
     */
    public static int deleteBySongAndPlaylist(@NonNull SQLiteDatabase database, long songId, long playlistId) {
        // Define 'where' part of query.
        int rowsAffected = database.delete("TablePlaylistItem2",
                "songId = ? AND _playlistId = ?",
                new String[] {Long.toString(songId), Long.toString(playlistId)});
        return rowsAffected;
    }


    public static List<PlaylistSong> getPlaylistItems(@NonNull Context context,
                                                      @NonNull SQLiteDatabase database,
                                                      long playlistId) {
        List<PlaylistSong> result = new ArrayList<>();

        // A null projection returns all columns; the rows are limited to this playlist and sorted
        // ascending by SortOrder.
        Cursor cursor = database.query("TablePlaylistItem2",
                null,
                "_playlistId = ?",
                new String[]{Long.toString(playlistId)},
                null,
                null,
                "SortOrder"
        );

        while(cursor.moveToNext()) {
            PlaylistSong playlistItem = readPlaylistItem(context, cursor);
            if(playlistItem != null)
                result.add(playlistItem);
        }
        cursor.close();

        return result;
    }
}
