/*
 * Adds child rows under an expanded song row. It holds the list manager and the child listener
 * weakly. addAds finds the active SongItem whose song id matches and appends one ExpandableItem
 * per PlaylistEntry, each built with that manager and listener. Nothing happens if either
 * reference has been cleared or no expanded row matches.
 */
package com.renverio.app.musicplayer.ui.ads;

import android.content.Context;

import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;
import com.renverio.app.musicplayer.library.ExpandableItem;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;

import java.lang.ref.WeakReference;
import java.util.List;

public class AdInserter<T extends Item> {
    private final WeakReference<ItemManager<T>> listRef;
    private final WeakReference<ExpandableItem.Listener> listenerRef;

    public AdInserter(ItemManager<T> list, ExpandableItem.Listener listener) {
        listRef = new WeakReference<>(list);
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Matches by getSongId() equal to id, on the expanded (active) row only. Returns null once either
     * reference is cleared.
     */
    private SongItem findItemById(long id) {
        ItemManager<T> l = listRef.get();
        ExpandableItem.Listener listener = listenerRef.get();
        if (l != null && listener != null) {
            // Scans the manager's items in order and returns the first match.
            for (Item item : l.getItems()) {
                if (item instanceof SongItem) {
                    SongItem songItem = (SongItem) item;
                    if (songItem.isActive() && songItem.getSong().getSongId() == id) {
                        return songItem;
                    }
                }
            }
        }
        return null;
    }

    public void addAds(Context context, long songId, List<PlaylistEntry> entries) {
        ItemManager<T> l = listRef.get();
        ExpandableItem.Listener listener = listenerRef.get();
        if (l == null || listener == null) {
            return;
        }
        // The match is used as a ParentItem, so the new rows become its children.
        ParentItem item = findItemById(songId);
        if (item != null) {
            // Entries are added in list order, and an empty list adds nothing.
            for (PlaylistEntry entry : entries) {
                item.addItem(new ExpandableItem(context, l, entry, listener));
            }
        }
    }
}
