/*
 * Links one repeat playlist to a repeat part. It keeps its own link id, the owning playlist id and
 * its position, and forwards the part's data to the target: times, name, song, renaming and range
 * updates. Deletion and sort-order writes act only on the link row. fromJson rebuilds the link
 * from a map of parts that are already loaded.
 */
package com.renverio.app.musicplayer.library.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistItemDao;

import org.json.JSONException;
import org.json.JSONObject;

public class RepeatPlaylistEntry implements PlaylistEntry {
    private long id;
    private long playlistId;
    private boolean deleted = false;
    private PlaylistEntry target;

    private long sortOrder;

    public RepeatPlaylistEntry(long id, long playlistId, PlaylistEntry target, long sortOrder) {
        this.id = id;
        this.playlistId = playlistId;
        this.target = target;
        this.sortOrder = sortOrder;
    }

    /**
     * rp_id is looked up in partById; for example, rp_id 12 with no part 12 in the map returns
     * null, so callers must skip nulls.
     */
    public static RepeatPlaylistEntry fromJson(JSONObject obj, LongSparseArray<RepeatPlaylistItem> partById) throws JSONException {
        long id = obj.getLong("_id");
        long playlistId = obj.getLong("_playlistId");
        long sort = obj.getLong("sortOrder");

        long targetId = obj.getLong("rp_id");
        RepeatPlaylistItem target = partById.get(targetId);

        if (target != null) {
            return new RepeatPlaylistEntry(id, playlistId, target, sort);
        }
        return null;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    public PlaylistEntry getTarget() {
        return target;
    }

    public long getParentPlaylistId() {
        return playlistId;
    }

    @Override
    public long getStartTime() {
        return target.getStartTime();
    }

    @Override
    public String getName() {
        return target.getName();
    }

    @Override
    public long getEndTime() {
        return target.getEndTime();
    }

    @Override
    public void setEndTime(long time) {
        target.setEndTime(time);
    }

    @Override
    public MediaItem getSong() {
        return target.getSong();
    }

    @Override
    public long getSortOrder() {
        return sortOrder;
    }

    @Override
    public void deleteFrom(Context context, SQLiteDatabase db) {
        RepeatPlaylistItemDao.deleteItem(db, id);
        // Marks only this link as deleted; the target's own isDeleted is unaffected.
        deleted = true;
    }

    @Override
    public void insertInto(SQLiteDatabase db) {
        // Writes the in-memory sortOrder for the existing link row and does not create a row.
        RepeatPlaylistItemDao.updateItemSortOrder(db, id, sortOrder);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("_id", id);
        obj.put("_playlistId", playlistId);
        obj.put("sortOrder", sortOrder);
        // For a RepeatPlaylistItem target, getPlaylistId returns the part id, so partById in
        // fromJson must be keyed by part id.
        obj.put("rp_id", target.getPlaylistId());
        return obj;
    }

    @Override
    public long getId() {
        return target.getId();
    }

    @Override
    public void updateIn(Context context, SQLiteDatabase db) {
        target.updateIn(context, db);
    }

    @Override
    public void setSortOrder(long p) {
        sortOrder = p;
    }

    @Override
    public void setStartTime(long p) {
        target.setStartTime(p);
    }

    @Override
    public void rename(SQLiteDatabase db, String newName) {
        target.rename(db, newName);
    }

    @Override
    public long getPlaylistId() {
        return id;
    }
}
