/*
 * Copies favorite rows from the app-wide MusicDatabase into the favorite table of the database
 * given to the constructor. copyFavorites reads rows through a FixedNameSource from the shared
 * helper's writable database. Inside the callback passed to DbTransactions.transactWith, it copies
 * seven named columns of each row into ContentValues and inserts them into the destination.
 */
package com.renverio.app.musicplayer.database.migration;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renverio.app.musicplayer.database.MusicDatabase;
import com.renverio.app.musicplayer.database.repeat.FixedNameSource;
import com.renverio.app.musicplayer.track.db.DbTransactions;

public class FavoriteMigration {
    private final SQLiteDatabase database;
    private final Context context;

    public FavoriteMigration( Context context, SQLiteDatabase database ) {
        this.context = context;
        this.database = database;
    }

    public void copyFavorites() {
        // The source is the singleton helper's database, kept apart from the database field, which
        // only serves as the transaction target.
        SQLiteDatabase favoriteDb = MusicDatabase.getInstance( context ).getHelper().getWritableDatabase();

        DbTransactions.transactWith( database, destination -> {
            FixedNameSource source = new FixedNameSource( "mp3" );

            source.queryRows( favoriteDb, cursor -> {
                ContentValues values = new ContentValues();
                // getColumnIndex returns -1 for a missing column, so each listed column must exist
                // in the source rows.
                values.put( "songId", cursor.getLong( cursor.getColumnIndex( "songId" ) ) );
                values.put( "title", cursor.getString( cursor.getColumnIndex( "title" ) ) );
                values.put( "path", cursor.getString( cursor.getColumnIndex( "path" ) ) );
                values.put( "artist", cursor.getString( cursor.getColumnIndex( "artist" ) ) );
                values.put( "albumId", cursor.getLong( cursor.getColumnIndex( "albumId" ) ) );
                values.put( "durationMs", cursor.getLong( cursor.getColumnIndex( "durationMs" ) ) );
                // Keys are matched as exact strings on both the read and write side, so renaming a
                // column in either schema means changing the key here.
                values.put( "SortOrder", cursor.getLong( cursor.getColumnIndex( "SortOrder" ) ) );
                destination.insert( "favorite", null, values );
            } );
        } );
    }
}
