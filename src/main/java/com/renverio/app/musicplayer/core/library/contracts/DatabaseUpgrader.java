package com.renverio.app.musicplayer.core.library.contracts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Receives an already open database to migrate in place, plus a context.
 */
public interface DatabaseUpgrader {
    void onUpgrade(Context context, SQLiteDatabase db);
}
