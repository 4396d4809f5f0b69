/*
 * Contract for a playable library entry, which can also be used wherever a SongFilter is expected.
 * Implementations expose track metadata and file details, serialize to JSON, report hidden or
 * deleted status and can delete their file. They persist themselves by inserting into or deleting
 * from a database or by writing into a playlist, and loadDetails reports back through the
 * placeholder song's edit callback.
 */
package com.renverio.app.musicplayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.filter.SongFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common contract for playable entries, also usable as a SongFilter.
 */
public interface MediaItem extends SongFilter {
    void loadDetails(Context context, PlaceholderSong.RepeatEditCallback callback);

    String getTitle();

    String getFilePath();

    String getAlbum();

    long getAlbumId();

    long getArtistId();

    String getArtist();

    long getSongId();

    long getFileSize();

    long getDateModified();

    Uri getContentUri();

    JSONObject toJson() throws JSONException;

    boolean isHidden(Context context);

    boolean isDeleted();

    boolean deleteFile(Context context);

    void insertInto(Context context, SQLiteDatabase db);

    void deleteFrom(Context context, SQLiteDatabase db);

    void writeTo(SQLiteDatabase db, PlaylistBase playlist);

    long getDurationMs();
}
