/*
 * Fills the FilterableCache list with the entries RepeatPlaylistDao.getAllRepeatPlaylists returns.
 * Base reload clears allItems before calling fetch, so loadFromDatabase only has to append.
 */
package com.renverio.app.musicplayer.songlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistDao;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylistEntry;
import com.renverio.app.musicplayer.track.db.DbTransactions;

public class AlbumListCache extends FilterableCache<RepeatPlaylistEntry> {
    private void loadFromDatabase(SQLiteDatabase db) {
        this.allItems.addAll(RepeatPlaylistDao.getAllRepeatPlaylists(db));
    }

    @Override
    protected void fetch(Context context) {
        // DbTransactions.readWith supplies the database handle that the lambda reads from.
        DbTransactions.readWith(context, db -> loadFromDatabase(db));
    }
}
