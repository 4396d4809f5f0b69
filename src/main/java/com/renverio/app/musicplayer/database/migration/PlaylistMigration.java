/*
 * Moves the playlist schema forward in one pass. It first copies favorites through
 * FavoriteMigration on the same database, then renames five tables to names ending in 2, and adds
 * size and subscript columns to two of them.
 */
package com.renverio.app.musicplayer.database.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class PlaylistMigration {

    private final SQLiteDatabase database;
    private final Context         context;

    public PlaylistMigration( Context context, SQLiteDatabase database ) {
        this.database = database;
        // Only the application context is kept, so the stored context does not depend on the
        // caller's lifecycle.
        this.context = context.getApplicationContext();
    }

    public void migrate() {
        // Favorites are copied before any schema change, so FavoriteMigration still sees the
        // original tables.
        new FavoriteMigration( context, database ).copyFavorites();
        database.execSQL( "alter table TablePlaylist rename to TablePlaylist2" );
        database.execSQL( "alter table TablePlaylistItem rename to TablePlaylistItem2" );
        // The added columns target the renamed tables, so each add must run after its rename; a
        // failing execSQL throws and skips every later step.
        database.execSQL( "alter table TablePlaylistItem2 add column size integer" );
        database.execSQL( "alter table RepeatPartItem rename to RepeatPartItem2" );
        database.execSQL( "alter table RepeatPartItem2 add column size integer" );
        database.execSQL( "alter table RepeatPartItem2 add column subscript TEXT" );
        database.execSQL( "alter table RepeatPlayList rename to RepeatPlayList2" );
        database.execSQL( "alter table RepeatPlaylistItem rename to RepeatPlaylistItem2" );
    }
}
