/*
 * Playlist of repeat entries, each pointing at a named section of a song. Its row is handled
 * through RepeatPlaylistDao and its entries through RepeatPlaylistItemDao. The last playlist used
 * is remembered as an id in preferences, so getLatestUsed can reopen it.
 */
package com.renverio.app.musicplayer.library.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renverio.app.musicplayer.events.ListChangeNotifier;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistItemDao;
import com.renverio.app.musicplayer.settings3.PrefsHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RepeatPlaylist extends PlaylistBase<RepeatPlaylistEntry> {

    public RepeatPlaylist(long id, String title, long sortOrder) {
        super(id, title, sortOrder);
    }

    /**
     * Reads the same three keys PlaylistBase.toJson writes; a missing key throws JSONException.
     */
    public static RepeatPlaylist fromJson(JSONObject obj) throws JSONException {
        long id = obj.getLong("_id");
        String title = obj.getString("title");
        long sort = obj.getLong("sortOrder");
        return new RepeatPlaylist(id, title, sort);
    }

    @Override
    public void saveSortOrder(SQLiteDatabase db) {
        RepeatPlaylistDao.updateRepeatPlaylistSortOrder(db, getId(), getSortOrder());
    }

    /**
     * Returns the remembered playlist if its id is still found, otherwise the first playlist from
     * getAllRepeatPlaylists, otherwise null when none exist. For example, a stored id of 7 whose
     * playlist was deleted gives an empty lookup and falls through to the first remaining
     * playlist.
     */
    public static RepeatPlaylist getLatestUsed(Context context, SQLiteDatabase db) {
        List<RepeatPlaylist> playlists;
        // -1 means that no playlist has been remembered under this key yet.
        long latest = PrefsHelper.getLong(context, "REPEAT_PLAY_LIST_LATEST_USED", -1);
        if (latest != -1) {
            playlists = RepeatPlaylistDao.getRepeatPlaylistById(db, latest);
            if (playlists.size() != 0) {
                return playlists.get(0);
            }
        }

        playlists = RepeatPlaylistDao.getAllRepeatPlaylists(db);
        if (playlists.size() == 0) return null;

        return playlists.get(0);
    }

    public static void setLatestUsed(Context context, long id) {
        PrefsHelper.putLong(context, "REPEAT_PLAY_LIST_LATEST_USED", id);
    }

    @Override
    public void deleteFrom(SQLiteDatabase db) {
        // Deletes the playlist row and then every entry belonging to it, both by the same id.
        long id = getId();
        RepeatPlaylistDao.deleteRepeatPlaylist(db, id);
        RepeatPlaylistItemDao.deleteItemsByPlaylist(db, id);
    }

    @Override
    public List<RepeatPlaylistEntry> loadItems(Context context, SQLiteDatabase db) {
        return RepeatPlaylistItemDao.getItemsForPlaylist(context, db, getId());
    }

    public void addItem(SQLiteDatabase db, PlaylistEntry song) {
        RepeatPlaylistItemDao.deleteItemByPlaylistAndPart(db, getId(), song.getId());
        ListChangeNotifier.notifyRangeChanged(getId(), song.getId());
    }

    @Override
    public void rename(SQLiteDatabase db, String newName) {
        // The database is written first and the cached title second, so getTitle and toString then
        // show the new name.
        RepeatPlaylistDao.renameRepeatPlaylist(db, getId(), newName);
        title = newName;
    }
}
