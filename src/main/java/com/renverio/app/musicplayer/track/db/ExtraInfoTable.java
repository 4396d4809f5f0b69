/*
 * Stores and reads per-song visibility in the SongExtraInfo table. The static helpers add a row
 * with visibility 0 or remove rows by song id, on a handle the caller passes in. queryAll relies
 * on the inherited queryRows to visit rows and maps each one through readExtraInfo into a SongRef.
 */
package com.renverio.app.musicplayer.track.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renverio.app.musicplayer.database.repeat.TableQuery;
import com.renverio.app.musicplayer.songlist.SongRef;

import java.util.ArrayList;
import java.util.List;

public class ExtraInfoTable extends TableQuery {

    @Override
    protected String getTableName() {
        return "SongExtraInfo";
    }

    public static void insertDefault(SQLiteDatabase database, long songId) {
        ContentValues values = new ContentValues();
        values.put("songId", songId);
        values.put("visibility", 0);
        database.insert("SongExtraInfo", null, values);
    }

    public static void deleteBySongId(SQLiteDatabase database, long songId) {
        // Deletes every row whose songId matches, binding the id as a string argument instead of
        // placing it in the where clause.
        database.delete("SongExtraInfo", "songId=?", new String[]{Long.toString(songId)});
    }

    /**
     * Returns an empty list when queryRows delivers no rows, and otherwise keeps the rows in the
     * order they arrive.
     */
    public List<SongRef> queryAll(SQLiteDatabase db) {
        List<SongRef> songRefList = new ArrayList<>();

        queryRows(db, c -> {
            songRefList.add(readExtraInfo(c));
        });

        return songRefList;
    }

    private static SongRef readExtraInfo(Cursor c) {
        long songId = c.getLong(c.getColumnIndex("songId"));
        // Only a stored 1 means hidden, so the 0 written by insertDefault, or any other value,
        // gives false.
        boolean hidden = (c.getLong(c.getColumnIndex("visibility")) == 1);

        SongRef songRef = new SongRef();

        // the row id is read but not used
        c.getLong(c.getColumnIndex("_id"));

        songRef.songId = songId;
        songRef.hidden = hidden;

        return songRef;
    }
}
