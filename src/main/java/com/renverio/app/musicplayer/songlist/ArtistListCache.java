/*
 * Fills the FilterableCache list with the entries PlaylistDao.getAllPlaylists returns, appending
 * after base reload has cleared allItems.
 */
package com.renverio.app.musicplayer.songlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renverio.app.musicplayer.database.repeat.PlaylistDao;
import com.renverio.app.musicplayer.library.playlist.PlaylistSong;
import com.renverio.app.musicplayer.track.db.DbTransactions;

public class ArtistListCache extends FilterableCache<PlaylistSong> {
    private  void loadFromDatabase(SQLiteDatabase db) {
        this.allItems.addAll(PlaylistDao.getAllPlaylists(db));
    }

    @Override
    protected void fetch(Context context) {
        // The read runs inside DbTransactions.readWith, which passes the lambda its database
        // handle.
        DbTransactions.readWith(context, db -> loadFromDatabase(db));
    }
}
