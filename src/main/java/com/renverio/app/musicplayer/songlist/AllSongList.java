/*
 * A FilterableSortedList whose items come from the shared SongModel; the base class sorts and
 * filters whatever loadItems returns.
 */
package com.renverio.app.musicplayer.songlist;

import android.content.Context;

import com.renverio.app.musicplayer.MediaItem;

import java.util.List;

public class AllSongList extends FilterableSortedList {
    public AllSongList(int sortMode) {
        super(sortMode);
    }

    @Override
    protected List<MediaItem> loadItems(Context context) {
        // The base copies this list into its own allItems, so sorting there leaves the model's own
        // order untouched.
        SongModel model = SongModel.getInstance();
        return model.getAllSongs(context);
    }
}
