package com.renverio.app.musicplayer.core.library.contracts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * A list row whose record can be deleted from an already open database, plus a context.
 */
public interface DatabaseUpgrader {
    void deleteRow(Context context, SQLiteDatabase db);
}
