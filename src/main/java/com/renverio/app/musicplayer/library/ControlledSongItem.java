/*
 * Song row with view type 8 that reports itself expandable and binds only to SongViewHolder. Its
 * isSameAs also acts as a change hook: when another ControlledSongItem is compared, the listener's
 * onItemChanged receives both items and the pair counts as the same.
 */
package com.renverio.app.musicplayer.library;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.core.library.holders.SongViewHolder;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.library.playlist.OrderedSongEntry;

public class ControlledSongItem extends SongItem {
    /**
     * Taking the narrower Listener here is what lets isSameAs cast the stored listener to it.
     */
    public ControlledSongItem(Context context, ItemManager itemManager, OrderedSongEntry song, Listener listener) {
        super(context, itemManager, song, listener);
    }

    public static RecyclerView.ViewHolder createSongViewHolder(ViewGroup parent) {
        return SongViewHolder.createViewHolder(parent);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
        // Casts without a check, so this row must be bound to a holder from createSongViewHolder.
        Context context = getContext();
        if (context != null) {
            SongViewHolder vh = (SongViewHolder) holder;
            vh.bind(context, this);
        }
    }

    /**
     * Returns true for any other ControlledSongItem while the listener is alive, after passing old
     * and new items to onItemChanged; returns false for other types or when the listener is gone.
     */
    @Override
    public boolean isSameAs(Item other) {
        if (other instanceof ControlledSongItem) {
            Listener listener = (Listener) this.listener.get();
            if (listener != null) {
                listener.onItemChanged(this, (ControlledSongItem) other);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    public interface Listener extends SongItem.Listener {
        void onItemChanged(ControlledSongItem oldItem, ControlledSongItem newItem);
    }
}
