package com.renverio.app.musicplayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.filter.SongFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common contract for playable entries, also usable as a SongFilter. Details are loaded and saved
 * against a database the caller supplies.
 */
public interface MediaItem extends SongFilter {
    void loadDetails(Context context, SQLiteDatabase db);

    String getTitle();

    String getArtist();

    String getAlbum();

    long getId();

    long getAlbumId();

    long getArtistId();

    long getDuration();

    String getPath();

    long getDateAdded();

    Uri getUri();

    JSONObject toJson() throws JSONException;

    boolean exists(Context context);

    boolean isPlayable(Context context);

    boolean isValid();

    void openRepeatEdit(Context context, PlaceholderSong.RepeatEditCallback callback);

    void saveDetails(Context context, SQLiteDatabase db);

    void addToPlaylist(SQLiteDatabase db, PlaylistBase playlist);

    long getSize();
}
