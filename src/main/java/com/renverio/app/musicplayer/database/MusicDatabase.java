/*
 * Keeps one process-wide SQLiteOpenHelper for the app's database file at schema version 2, created
 * on the first getInstance call. The helper creates the mp3 table when the file is first opened
 * and rebuilds it when upgrading from version 1.
 */
package com.renverio.app.musicplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MusicDatabase {
    private static MusicDatabase mInstance = null;
    private final DatabaseHelper helper;

    private MusicDatabase(Context context) {
        helper = new DatabaseHelper(
                context,
                "hcjodb.db",
                null,
                2
        );
    }

    /**
     * Later calls ignore their context and return the instance built from the first one.
     */
    public static MusicDatabase getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MusicDatabase(context);
        }
        return mInstance;
    }

    public DatabaseHelper getHelper() {
        return this.helper;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "create table mp3(" +
                    "_id integer primary key autoincrement, " +
                    "songId integer, " +
                    "title text, " +
                    "path text, " +
                    "artist text, " +
                    "albumId integer, " +
                    "durationMs integer, " +
                    "SortOrder integer);";

            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Only an upgrade from version 1 drops the table, losing every stored row, and
            // recreates it empty; from any other old version the schema is left as it is.
            if (oldVersion == 1) {
                String dropTableQuery = "drop table if exists mp3;";
                db.execSQL(dropTableQuery);
                onCreate(db);
            }
        }
    }
}
