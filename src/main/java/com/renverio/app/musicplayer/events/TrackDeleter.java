/*
 * Deletes audio files after the user confirms, then removes each deleted track from SongModel and
 * from the app's database tables inside one write transaction. deleteTracks handles a batch and
 * reports the outcome with a toast, while confirmDeleteTrack handles one item and also passes a
 * result code to its caller. Whenever at least one file was deleted, a local broadcast on a fixed
 * action asks receivers to refresh.
 */
package com.renverio.app.musicplayer.events;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renverio.app.musicplayer.DialogHelper;
import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.R;
import com.renverio.app.musicplayer.common.AppUtils.Holder;
import com.renverio.app.musicplayer.database.repeat.FavoriteDao;
import com.renverio.app.musicplayer.database.repeat.PlaylistItemDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.database.repeat.RepeatPlaylistItemDao;
import com.renverio.app.musicplayer.songlist.SongModel;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.track.dialog.input.InputDialogs;

import java.util.List;

public class TrackDeleter {

    /**
     * Codes from confirmDeleteTrack: 0 deleted, 1 deletion failed, 2 negative button pressed.
     */
    public interface DeleteResultListener {
        void onResult(int resultCode);
    }

    /**
     * All rows are keyed by the value passed as songId, which deleteTrack takes from getSongId.
     */
    private static void deleteTrackRecords(SQLiteDatabase db, long songId) {
        PlaylistItemDao.deleteBySongId(db, songId);
        RepeatPartDao.deleteRepeatPartsBySong(db, songId);
        RepeatPlaylistItemDao.deleteItemsBySong(db, songId);
    }

    public static void deleteTracks(Context context, List<MediaItem> mediaItems)
    {
        // An empty list returns at once without showing the dialog.
        if(mediaItems.size()==0) return;

        String title = context.getString(R.string.warning);
        String message = context.getString(R.string.all_files_in_selected_items_will_be_deleted);

        InputDialogs.showConfirm(context, title, message, () -> {

            // Holders carry results out of the transaction lambda; completed stays true only if
            // every file was deleted, and count tracks how many were.
            Holder<Boolean> completed = new Holder<>(true);
            Holder<Integer> count = new Holder<>(0);

            DbTransactions.writeWithTransaction(context, db -> {
                for(MediaItem item : mediaItems)
                {
                    if(deleteTrack(context, db, item))
                    {
                        count.set(count.get()+1);
                    }
                    else completed.set(false);
                }
            });

            // Three outcomes: all deleted gives the success message, some deleted gives the
            // partial message, and none deleted shows the failure message and returns before the
            // refresh broadcast. E.g. 3 items with 2 deleted leave completed false and count 2, so
            // the partial message and a refresh follow.
            int textCode = R.string.some_of_the_files_cannot_be_deleted;

            if(completed.get()) textCode = R.string.selected_files_are_deleted;
            else
            if(count.get()==0)
            {
                Toast.makeText(context, context.getString(R.string.unable_to_delete_file), Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(context, context.getString(textCode), Toast.LENGTH_LONG).show();
            sendRefreshBroadcast(context);
        });
    }

    /**
     * Only an item whose deleteFile call succeeds is removed from SongModel and the database; the
     * return value is that result.
     */
    private static boolean deleteTrack(Context context, SQLiteDatabase db, MediaItem mediaItem)
	{
        boolean valid = mediaItem.deleteFile(context);

        if(valid) {
            // The song model drops the item before its database rows go, all keyed by getSongId.
            SongModel.getInstance().removeSong(context, mediaItem.getSongId());

            deleteTrackRecords(db, mediaItem.getSongId());
            // Favorites are removed separately from deleteTrackRecords, so both calls are needed
            // for a full cleanup.
            FavoriteDao.deleteBySongId(db, mediaItem.getSongId());
        }

        return valid;
	}

    public static void confirmDeleteTrack(Context context, MediaItem mediaItem, DeleteResultListener listener)
    {
        String title = context.getString(R.string.warning);
        String message = context.getString(R.string.file_will_be_deleted);

        DialogHelper.showConfirmDialog(
                context,
                title,
                message,
                (dialog, which) -> {
                    // Set inside the transaction and read after it; the toast, the result code and
                    // the broadcast all follow from this one value.
                    Holder<Boolean> result = new Holder<>();

                    DbTransactions.writeWithTransaction(context, db -> {
                        result.set(deleteTrack(context, db, mediaItem));
                    });

                    if(result.get())
                    {
                        Toast.makeText(context, context.getString(R.string.file_has_been_deleted), Toast.LENGTH_LONG).show();
                        listener.onResult(0);
                        sendRefreshBroadcast(context);
                    }
                    else
                    {
                        Toast.makeText(context, context.getString(R.string.unable_to_delete_file), Toast.LENGTH_LONG).show();
                        listener.onResult(1);
                    }
                },
                (dialog, which) -> listener.onResult(2));
    }


    private static void sendRefreshBroadcast(Context context)
    {
        // Carries no extras; receivers act on the action alone.
        Intent intent = new Intent("_09jklmvnjdlew");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
