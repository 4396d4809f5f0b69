/*
 * Static helpers that add, test and remove a song's favorite row through FavoriteDao, each inside
 * a DbTransactions call, and notify SongEventNotifier after a write.
 */
package com.renverio.app.musicplayer.songlist;

import android.content.Context;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.database.repeat.FavoriteDao;
import com.renverio.app.musicplayer.playlist.event.SongEventNotifier;
import com.renverio.app.musicplayer.library.playlist.OrderedSongEntry;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SongActions {
    public static void addFavorite(Context context, long songId) {
        SongModel model = SongModel.getInstance();
        MediaItem item = model.getSong(context, songId);
        // A song id unknown to SongModel does nothing: no write and no notification.
        if (item != null) {
            // The list carries the inserted entry out of the lambda, since a captured local cannot
            // be reassigned.
            List<OrderedSongEntry> returnValue = new ArrayList<>();
            DbTransactions.writeWithTransaction(context, db -> {
                OrderedSongEntry entry = FavoriteDao.insertFavorite(db, item);
                returnValue.add(entry);
            });
            // get(0) relies on the lambda having run before writeWithTransaction returned.
            SongEventNotifier.getInstance().notifySongChanged(returnValue.get(0));
        }
    }

    public static boolean isFavorite(Context context, long songId) {
        // Serves as a mutable holder the lambda can set; it starts false.
        AtomicReference<Boolean> flagged = new AtomicReference<>(false);

        DbTransactions.readFromContext(context, db -> {
            flagged.set(FavoriteDao.isFavorite(db, songId));
        });

        return flagged.get();
    }

    public static void removeFavorite(Context context, long songId) {
        DbTransactions.writeToContext(context, db -> {
            FavoriteDao.deleteBySongId(db, songId);
        });

        // After the delete, listeners are notified with the bare song id through notifyProgress.
        SongEventNotifier.getInstance().notifyProgress(songId);
    }
}
