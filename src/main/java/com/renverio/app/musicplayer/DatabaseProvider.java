/*
 * Keeps one process-wide SQLiteOpenHelper for the music database file "exampleMusic.db" at schema
 * version 6, and callers reach the database through getHelper or the public helper field.
 * getInstance builds the provider on first use. On a fresh install onCreate builds the current
 * tables. On an older file onUpgrade picks a branch by the stored version, adds the tables that
 * version lacks and, for versions 3 to 5, runs PlaylistMigration on the open database after those
 * tables exist.
 */
package com.renverio.app.musicplayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renverio.app.musicplayer.database.migration.PlaylistMigration;

public class DatabaseProvider {

    public static class DatabaseHelper extends SQLiteOpenHelper{
        private Context appContext;
        /**
         * Uses the application context, so the helper keeps no reference to the component that
         * asked for it. The version 6 passed to super is the schema onCreate builds, and a file
         * stored with a lower number goes through onUpgrade instead of onCreate.
         */
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context.getApplicationContext(), name, factory, 6);
            appContext = context.getApplicationContext();
        }


        /**
         * Runs only when the file has no schema yet and builds all eight tables in one pass.
         * onUpgrade also calls it for versions 1 and 2, and a plain create table fails on an
         * existing name, so a table added here must be absent from those files or dropped before
         * the call.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {


            String query = "create table TablePlaylist2(_id integer primary key autoincrement, title text, SortOrder integer);";
            db.execSQL(query);

            query = "create table TablePlaylistItem2(_id integer primary key autoincrement" +
                    ", songId integer, title text, path text, artist text" +
                    ", albumId integer, durationMs integer, album text, size integer" +
                    ", SortOrder integer, _playlistId integer);";
            db.execSQL(query);

            query = "create table RepeatPartItem2(_id integer primary key autoincrement" +
                    ", songId integer, title text, path text, artist text" +
                    ", albumId integer, durationMs integer, album text, size integer, SortOrder integer" +
                    ", uSecStart integer, uSecEnd integer, sectionName text, subscript text);";
            db.execSQL(query);

            query = "create table RepeatPlayList2(_id integer primary key autoincrement" +
                    ", title text, SortOrder integer);";
            db.execSQL(query);

            query = "create table RepeatPlaylistItem2(_id integer primary key autoincrement" +
                    ", songId integer, _repeatPlaylistId integer, _repeatPartItemId integer" +
                    ", uSecStart INTEGER ,uSecEnd INTEGER, sectionName TEXT, SortOrder integer);";
            db.execSQL(query);

            query = "create table AlbumImageOverride(_id integer primary key autoincrement" +
                    ", albumId integer, Path text);";
            db.execSQL(query);

            query = "create table SongExtraInfo(_id integer primary key autoincrement" +
                    ", songId integer, visibility integer);";
            db.execSQL(query);

            query = "create table favorite(_id integer primary key autoincrement, songId integer, title text, path text, artist text, albumId" +
                    " integer, durationMs integer, album text, size integer, SortOrder integer);";
            db.execSQL(query);
        }

        /**
         * The branches are exclusive and keyed only on the stored version, with no stepping
         * through intermediate versions. A version 3 file receives AlbumImageOverride,
         * SongExtraInfo and favorite at once, and a version 4 or 5 file receives only favorite. A
         * file already at 6 never arrives here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Versions 1 and 2 drop the old unsuffixed playlist and repeat tables and rebuild
            // everything through onCreate, so their rows are not carried over and no
            // PlaylistMigration runs on this path.
            if(oldVersion < 3) { // version 1, 2

                String query = "drop table if exists TablePlaylist;";
                db.execSQL(query);

                query = "drop table if exists TablePlaylistItem;";
                db.execSQL(query);

                query = "drop table if exists RepeatPartItem;";
                db.execSQL(query);

                query = "drop table if exists RepeatPlaylistItem;";
                db.execSQL(query);

                query = "drop table if exists RepeatPlayList;";
                db.execSQL(query);

                onCreate(db);
            }else if(oldVersion == 3) {
                String query = "create table AlbumImageOverride(_id integer primary key autoincrement" +
                        ", albumId integer, Path text);";
                db.execSQL(query);

                query = "create table SongExtraInfo(_id integer primary key autoincrement" +
                        ", songId integer, visibility integer);";
                db.execSQL(query);

                query = "create table favorite(_id integer primary key autoincrement, songId integer, title text, path text, artist text, albumId" +
                        " integer, durationMs integer, album text, size integer, SortOrder integer);";
                db.execSQL(query);

                // Built with the application context and the same database handle the upgrade is
                // running in, and run only after the new tables have been created.
                PlaylistMigration playlistMigration = new PlaylistMigration(appContext, db);
                playlistMigration.migrate();
            }else if (oldVersion == 4 || oldVersion == 5){
                String query = "create table favorite(_id integer primary key autoincrement, songId integer, title text, path text, artist text, albumId" +
                        " integer, durationMs integer, album text, size integer, SortOrder integer);";
                db.execSQL(query);

                PlaylistMigration playlistMigration = new PlaylistMigration(appContext, db);
                playlistMigration.migrate();
            }
        }

        /**
         * close, getWritableDatabase and getReadableDatabase only delegate to SQLiteOpenHelper.
         * The first get call is the one that triggers onCreate or onUpgrade.
         */
        @Override
        public synchronized void close() {
            super.close();
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            return super.getWritableDatabase();
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            return super.getReadableDatabase();
        }
    }

    private static DatabaseProvider instance;

    /**
     * Creates the provider on the first call and returns that same instance afterwards, so the
     * context passed on later calls is ignored; only the application context of the first one is
     * kept.
     */
    public static DatabaseProvider getInstance(Context context){
        if(instance == null){
            instance = new DatabaseProvider(context.getApplicationContext());
        }

        return instance;
    }

    public DatabaseHelper helper;

    public DatabaseHelper getHelper(){
        return helper;
    }

    private DatabaseProvider(Context context){
        helper = new DatabaseHelper(context, "exampleMusic.db", null);
    }
}
