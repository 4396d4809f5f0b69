/*
 * Abstract base for a named, ordered playlist whose item type is T. Subclasses supply the database
 * writes for rename, sort order and deletion, and load their items with loadItems. The id is fixed
 * at construction, while title and sortOrder can change in memory and reach the database only
 * through the subclass methods.
 */
package com.renverio.app.musicplayer.library.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlaylistBase<T> {

    public abstract void rename(SQLiteDatabase db, String newName);
    /**
     * Protected so that a subclass's rename can update the cached name after writing it to the
     * database.
     */
    protected String title;
    private long sortOrder;
    private final long id;

    public PlaylistBase(long id, String title, long sortOrder) {
        this.id = id;
        this.title = title;
        this.sortOrder = sortOrder;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }

    /**
     * Changes only the in-memory value; call saveSortOrder afterwards to persist it.
     */
    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public abstract void saveSortOrder(SQLiteDatabase db);

    public abstract void deleteFrom(SQLiteDatabase db);

    public abstract List<T> loadItems(Context context, SQLiteDatabase db);

    /**
     * Writes the keys _id, title and sortOrder, which are the same keys the subclasses' fromJson
     * reads back.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("_id", id);
        obj.put("title", title);
        obj.put("sortOrder", sortOrder);
        return obj;
    }

    @Override
    public String toString() {
        return title;
    }

}
