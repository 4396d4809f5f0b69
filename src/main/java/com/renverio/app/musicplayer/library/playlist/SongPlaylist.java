/*
 * Playlist of songs whose row is handled through PlaylistDao and whose song links are handled
 * through PlaylistItemDao. loadItems returns the links as PlaylistSong objects. The last playlist
 * used is remembered as an id in preferences, and getLatestUsed reopens it or falls back to the
 * first stored playlist.
 */
package com.renverio.app.musicplayer.library.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.events.ItemChangeNotifier;
import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.database.repeat.PlaylistItemDao;
import com.renverio.app.musicplayer.settings3.PrefsHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SongPlaylist extends PlaylistBase<PlaylistSong> {

    public SongPlaylist(long id, String title, long sortOrder) {
        super(id, title, sortOrder);
    }

    /**
     * Reads the keys PlaylistBase.toJson writes; a missing key throws JSONException.
     */
    public static SongPlaylist fromJson(JSONObject obj) throws JSONException {
        long id = obj.getLong("_id");
        String title = obj.getString("title");
        long sort = obj.getLong("sortOrder");
        return new SongPlaylist(id, title, sort);
    }

    @Override
    public void saveSortOrder(SQLiteDatabase db) {
        PlaylistDao.updatePlaylistSortOrder(db, getId(), getSortOrder());
    }

    /**
     * Same fallback as RepeatPlaylist.getLatestUsed: the remembered id first, then the first of
     * all playlists, then null. Here the id lookup takes the context rather than db.
     */
    public static SongPlaylist getLatestUsed(Context context, SQLiteDatabase db) {
        List<SongPlaylist> playlists;
        // -1 means that no playlist has been stored under this key.
        long latest = PrefsHelper.getLong(context, "SONG_PLAY_LIST_LATEST_USED", -1);
        if (latest != -1) {
            playlists = PlaylistDao.getPlaylistById(context, latest);
            if (playlists.size() != 0) {
                return playlists.get(0);
            }
        }
        playlists = PlaylistDao.getAllPlaylists(db);
        if (playlists.size() == 0) return null;
        return playlists.get(0);
    }

    public static void setLatestUsed(Context context, long id) {
        PrefsHelper.putLong(context, "SONG_PLAY_LIST_LATEST_USED", id);
    }

    @Override
    public void deleteFrom(SQLiteDatabase db) {
        // Removes the playlist's song links first and then the playlist row, both by the same id.
        long id = getId();
        PlaylistItemDao.deleteByPlaylistId(db, id);
        PlaylistDao.deletePlaylist(db, id);
    }

    @Override
    public List<PlaylistSong> loadItems(Context context, SQLiteDatabase db) {
        return PlaylistItemDao.getPlaylistItems(context, db, getId());
    }

    /**
     * The song is identified by getSongId(), the value PlaylistSong.toJson writes as song_id.
     */
    public void addSong(SQLiteDatabase db, MediaItem song) {
        PlaylistItemDao.deleteBySongAndPlaylist(db, song.getSongId(), getId());
        ItemChangeNotifier.notifyRangeChanged(getId(), song.getSongId());
    }

    @Override
    public void rename(SQLiteDatabase db, String newName) {
        // Database first and then the cached title, so getTitle reflects the new name.
        PlaylistDao.renamePlaylist(db, getId(), newName);
        title = newName;
    }
}
