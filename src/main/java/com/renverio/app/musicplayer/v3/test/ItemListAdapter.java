/*
 * A RecyclerView adapter that hands each position's work to the Item object stored there: the item
 * reports its view type and binds itself to a holder. Holder creation maps the view type number to
 * the factory of the matching item class. The adapter keeps the list reference it was given rather
 * than a copy, so whoever owns the list changes it and notifies.
 */
package com.renverio.app.musicplayer.v3.test;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.library.AdItem;
import com.renverio.app.musicplayer.library.AlbumItem;
import com.renverio.app.musicplayer.library.ArtistItem;
import com.renverio.app.musicplayer.library.ControlledSongItem;
import com.renverio.app.musicplayer.library.DescriptionItem;
import com.renverio.app.musicplayer.library.ExpandableItem;
import com.renverio.app.musicplayer.library.FolderItem;
import com.renverio.app.musicplayer.library.Mp3ControllerItem;
import com.renverio.app.musicplayer.library.PlaylistItem;
import com.renverio.app.musicplayer.library.PlaylistItem2;
import com.renverio.app.musicplayer.library.RepeatItem;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.library.SongItem3;
import com.renverio.app.musicplayer.core.library.files.FileItem;
import com.renverio.app.musicplayer.list.Item;

import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the caller's own list instance, so changes made by its owner show up here on the
     * next notify.
     */
    private List<Item> items;

    public ItemListAdapter(List<Item> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int pos) {
        // The number returned here is the same one onCreateViewHolder tests, so each item's
        // getType and its factory branch must agree. For example, TextItem returns 0, gets
        // TextItem.createViewHolder, and its bindView then casts the holder to TextItemViewHolder.
        return items.get(pos).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding is done by the item, which casts the holder to its own type, so a holder created
        // by a different factory would fail that cast.
        items.get(position).bindView(holder);
    }

    // View types are the values returned by each item's getType().
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each branch tests a distinct value, so their order does not matter; any type with no
        // branch, including anything outside 0 to 14, reaches the final return of null.
        if(viewType == 0) {
            return TextItem.createViewHolder(parent);
        } else if(viewType == 7) {
            return ExpandableItem.createViewHolder(parent);
        } else if(viewType == 1) {
            return DescriptionItem.createViewHolder(parent);
        } else if(viewType == 2) {
            return AlbumItem.createViewHolder(parent);
        } else if(viewType == 3) {
            return PlaylistItem2.createViewHolder(parent);
        } else if(viewType == 5) {
            return SongItem.createSongViewHolder(parent);
        } else if(viewType == 6) {
            return Mp3ControllerItem.createViewHolder(parent);
        } else if(viewType == 4) {
            return SongItem3.createSongViewHolder(parent);
        } else if(viewType == 8) {
            return ControlledSongItem.createSongViewHolder(parent);
        } else if(viewType == 9) {
            return ArtistItem.createViewHolder(parent);
        } else if(viewType == 10) {
            return FolderItem.createViewHolder(parent);
        } else if(viewType == 11) {
            return FileItem.createViewHolder(parent);
        } else if(viewType == 12) {
            return AdItem.createViewHolder(parent);
        } else if(viewType == 13) {
            return RepeatItem.createViewHolder(parent);
        } else if(viewType == 14) {
            return PlaylistItem.createViewHolder(parent);
        }
        return null;
    }
}
