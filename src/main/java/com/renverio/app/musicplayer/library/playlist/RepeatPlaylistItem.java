/*
 * Holds one repeat part: a start and end time on a song, a name, a subscript and a position,
 * backed by a repeat part row with the same id. The setters for times and sort order change memory
 * only. updateIn writes the range, insertInto writes the sort order, rename writes the name at
 * once, and deleteFrom removes the row and flags the object. toJson and fromJson round-trip every
 * field, with the song resolved by id from a map.
 */
package com.renverio.app.musicplayer.library.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named section of one song, from startUs to endUs, stored as a repeat part row keyed by id.
 */
public class RepeatPlaylistItem implements PlaylistEntry {
    private long id;
    private long startUs;
    private long endUs;
    private String name;
    private long sortOrder;
    private MediaItem song;
    private String subscript;
    private boolean deleted = false;

    public RepeatPlaylistItem(long id, MediaItem song, long startUs, long endUs, String name, String subscript, long sortOrder) {
        this.id = id;
        this.song = song;
        this.startUs = startUs;
        this.endUs = endUs;
        this.name = name;
        this.sortOrder = sortOrder;
        this.subscript = subscript;
    }

    /**
     * Returns null when songMap has no entry for song_id, for example a part whose song is no
     * longer in the map; callers must skip nulls.
     */
    public static RepeatPlaylistItem fromJson(JSONObject obj, LongSparseArray<MediaItem> songMap) throws JSONException {
        long id = obj.getLong("id");
        long songId = obj.getLong("song_id");
        long start = obj.getLong("a");
        long end = obj.getLong("b");
        String title = obj.getString("name");
        long sort = obj.getLong("order");
        // Read from the key subscription, which toJson also writes.
        String subscript = obj.getString("subscription");

        MediaItem song = songMap.get(songId);
        if (song != null) {
            return new RepeatPlaylistItem(id, song, start, end, title, subscript, sort);
        }
        return null;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public long getStartTime() {
        return startUs;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getEndTime() {
        return endUs;
    }

    @Override
    public void setEndTime(long time) {
        // Memory only; updateIn persists the start and end times together.
        endUs = time;
    }

    @Override
    public MediaItem getSong() {
        return song;
    }

    @Override
    public long getSortOrder() {
        return sortOrder;
    }

    @Override
    public void deleteFrom(Context context, SQLiteDatabase db) {
        RepeatPartDao.deleteRepeatPart(db, id);
        deleted = true;
    }

    @Override
    public void insertInto(SQLiteDatabase db) {
        // Updates the sort order of an existing row and does not insert one.
        RepeatPartDao.updateRepeatPartSortOrder(db, id, sortOrder);
    }

    /**
     * Same keys fromJson reads. song_id comes from getSongId(), so the songMap passed to
     * fromJson must be keyed by that value.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("a", startUs);
        obj.put("b", endUs);
        obj.put("name", name);
        obj.put("order", sortOrder);
        obj.put("subscription", subscript);
        obj.put("song_id", song.getSongId());
        return obj;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void updateIn(Context context, SQLiteDatabase db) {
        // Writes both ends from memory, so setStartTime and setEndTime should both come before it.
        RepeatPartDao.updateRepeatPartRange(db, id, startUs, endUs);
    }

    @Override
    public void setSortOrder(long p) {
        sortOrder = p;
    }

    @Override
    public void setStartTime(long p) {
        startUs = p;
    }

    @Override
    public void rename(SQLiteDatabase db, String newName) {
        // Unlike the other setters, this also writes the database immediately.
        name = newName;
        RepeatPartDao.updateRepeatPartName(db, id, newName);
    }

    @Override
    public long getPlaylistId() {
        // Returns the part id itself, which RepeatPlaylistEntry.toJson stores as rp_id.
        return id;
    }
}
