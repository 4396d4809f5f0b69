/*
 * Adds content to the most recently used playlist inside a database write transaction, reports
 * that playlist through the callback, and shows a toast naming it. saveRecentPlaylist writes a
 * single MediaItem into the latest SongPlaylist. saveTracksToPlaylist writes a PlaylistEntry into
 * the latest RepeatPlaylist through RepeatPlaylistItemDao.
 */
package com.renverio.app.musicplayer.playlist.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistItemDao;
import com.renverio.app.musicplayer.settings3.PairCallback;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.library.playlist.RepeatPlaylist;
import com.renverio.app.musicplayer.library.playlist.SongPlaylist;

public class RecentPlaylistSaver {
    /**
     * If getLatestUsed returns null, nothing is written, the callback is not invoked and no toast
     * appears.
     */
    public static void saveRecentPlaylist(Context context, MediaItem mediaItem, PairCallback<SongPlaylist> resultCallback) {
        DbTransactions.writeWithTransaction(context, (SQLiteDatabase database) -> {
            PlaylistBase lastUsed = SongPlaylist.getLatestUsed(context, database);
            if(lastUsed != null) {
                // The item writes itself into the playlist using the transaction's database.
                mediaItem.writeTo(database, lastUsed);
                ((PairCallback) resultCallback).onResult(true, lastUsed);
                Toast.makeText(context, context.getString(R.string.saved_recent_playlist) + " (" + lastUsed.getTitle() + ")", Toast.LENGTH_LONG).show();
            }
        });
    }
    public static void saveTracksToPlaylist(Context context, PlaylistEntry playlistEntry, PairCallback<RepeatPlaylist> resultCallback) {
        DbTransactions.writeWithTransaction(context, (SQLiteDatabase database) -> {
            PlaylistBase lastUsed = RepeatPlaylist.getLatestUsed(context, database);
            if(lastUsed != null) {
                // The entry is attached by the playlist's id, found inside the same transaction.
                RepeatPlaylistItemDao.addRepeatPartToPlaylist(database, playlistEntry, lastUsed.getId());
                ((PairCallback) resultCallback).onResult(true, lastUsed);
                Toast.makeText(context, context.getString(R.string.saved_recent_playlist) + " (" + lastUsed.getTitle() + ")", Toast.LENGTH_LONG).show();
            }
        });
    }
}
