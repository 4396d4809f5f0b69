/*
 * Keeps in memory which songs are hidden. The flags are loaded once from the extra-info table when
 * the single instance is first created and are then kept in step with the database writes made
 * here. isVisible answers from memory only. setVisible updates both memory and the given database.
 * reset clears both, invalidates the song model, and sends a local broadcast so receivers can
 * reload.
 */
package com.renverio.app.musicplayer.visibility;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renverio.app.musicplayer.songlist.Iterations;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.songlist.SongRef;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.track.db.ExtraInfoTable;

public class VisibilityCache {
    private static VisibilityCache instance;

    // song id -> visibility flag; ids without an entry count as visible
    private LongSparseArray<Boolean> flags = new LongSparseArray<>();

    private VisibilityCache(Context context) {
        context.getApplicationContext();

        DbTransactions.readWith(context, this::loadFlags);
    }

    /**
     * The instance is created on the first call with that call's context, and the table is loaded
     * then; contexts passed on later calls are ignored.
     */
    public static VisibilityCache getInstance(Context context) {
        if (instance == null) {
            instance = new VisibilityCache(context);
        }

        return instance;
    }

    /**
     * Each row is passed to putEntry; a later row with the same song id overwrites an earlier one.
     */
    private void loadFlags(SQLiteDatabase db) {
        Iterations.forEachItem(new ExtraInfoTable().queryAll(db), this::putEntry);
    }

    private void putEntry(SongRef visibility) {
        flags.put(visibility.songId, visibility.hidden);
    }

    /**
     * The broadcast is sent after the map has been cleared, so receivers that call isVisible see
     * every song as visible.
     */
    public void reset(Context context) {
        DbTransactions.writeWithTransaction(context, (new ExtraInfoTable())::deleteMatching);
        flags.clear();

        SongModel.getInstance().invalidate();

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("_09jklmvnjijkjhuher"));
    }

    /**
     * Ids without an entry count as visible; otherwise the stored flag is returned as it is.
     */
    public boolean isVisible(long id) {
        final Boolean flag = flags.get(id);
        if (flag == null) {
            return true;
        }

        return flag;
    }

    /**
     * Showing a song removes both its entry and its row, since absence means visible; hiding
     * stores false and inserts a default row. The caller supplies the database and any transaction
     * around it.
     */
    public void setVisible(SQLiteDatabase db, long id, boolean visible) {
        if (visible) {
            flags.remove(id);
            ExtraInfoTable.deleteBySongId(db, id);
        } else {
            flags.put(id, false);
            ExtraInfoTable.insertDefault(db, id);
        }
    }
}
