/*
 * Builds its list from the song ids RepeatPartDao returns, looking each one up in the shared
 * SongModel, and leaves sorting and filtering to FilterableSortedList.
 */
package com.renverio.app.musicplayer.songlist;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.database.repeat.RepeatPartDao;
import com.renverio.app.musicplayer.track.db.DbTransactions;

import java.util.ArrayList;
import java.util.List;

public class PlaylistSongList extends FilterableSortedList {
    public PlaylistSongList(int sortMode) {
        super(sortMode);
    }

    @Override
    protected List<MediaItem> loadItems(Context context) {
        List<MediaItem> songs = new ArrayList<>();
        LongSparseArray<MediaItem> mediaItemsById = new LongSparseArray<>();

        DbTransactions.readWith(context, db -> {
            SongModel model = SongModel.getInstance();
            for (Long songId : RepeatPartDao.getAllSongIds(db)) {
                // getSong may trigger a full SongModel load on its first call, inside this read.
                MediaItem item = model.getSong(context, songId);
                // Ids with no song in the model are skipped and only logged.
                if (item != null) {
                    songs.add(item);
                }
                else {
                    Log.d("hcjo_media", "abnormal case");
                }
            }
        });

        int size = mediaItemsById.size();
        for (int i = 0; i < size; i++) {
            MediaItem mediaItem = mediaItemsById.valueAt(i);
            songs.add(mediaItem);
        }
        return songs;
    }
}
