/*
 * Finds the list row for what is playing now and scrolls it into view. Each row type is matched
 * against a different NowPlaying id. When a row matches, the search goes down into its children to
 * return the deepest match. The scroll happens only if that row is outside the visible range, and
 * the adapter is refreshed afterwards.
 */
package com.renverio.app.musicplayer.ui.recycler;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.library.AlbumItem;
import com.renverio.app.musicplayer.library.ArtistItem;
import com.renverio.app.musicplayer.library.ExpandableItem;
import com.renverio.app.musicplayer.library.RepeatItem;
import com.renverio.app.musicplayer.library.SongItem;
import com.renverio.app.musicplayer.library.SongItem2;
import com.renverio.app.musicplayer.list.Item;
import com.renverio.app.musicplayer.list.ItemManager;
import com.renverio.app.musicplayer.list.ParentItem;
import com.renverio.app.musicplayer.list.RecyclerViewUtils;
import com.renverio.app.musicplayer.playback2.NowPlaying;

import java.util.ArrayList;

public class PlayingItemScroller {

    /**
     * Only the root's direct children start a search, in order, and the first one that yields a
     * match wins.
     */
    private static Item findPlayingItem(ItemManager manager, NowPlaying np) {
        ArrayList<Item> items = manager.getRootItem().getChildren();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Item item = findPlayingItemIn(items.get(i), np);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * A child is looked at only when its parent matches. For example, an album matching albumId
     * with a SongItem child matching id returns the SongItem. If no child matches, the album
     * itself is returned.
     */
    private static Item findPlayingItemIn(Object item, NowPlaying np) {
        if (matchesPlayingItem(item, np)) {
            if (item instanceof ParentItem) {
                for (Object child : ((ParentItem<?>) item).getChildren()) {
                    if (matchesPlayingItem(child, np)) {
                        Item found = findPlayingItemIn(child, np);
                        return found != null ? found : (Item) child;
                    }
                }
            }
            return (Item) item;
        } else {
            return null;
        }
    }

    /**
     * A NowPlaying field of -1 means no value, so it never matches. The first instanceof branch
     * that applies decides the result, and any other type is false.
     */
    private static boolean matchesPlayingItem(Object item, NowPlaying np) {
        if (item instanceof AlbumItem) {
            return np.albumId != -1 && ((AlbumItem) item).getAlbumId() == np.albumId;
        } else if (item instanceof SongItem) {
            return (np.id != -1 && ((SongItem) item).getSongId() == np.id);
        } else if (item instanceof ExpandableItem) {
            return np.queueIndex != -1 && ((ExpandableItem) item).getTrackId() == np.queueIndex;
        } else if (item instanceof ArtistItem) {
            return np.artistId != -1 && ((ArtistItem) item).getArtistId() == np.artistId;
        } else if (item instanceof RepeatItem) {
            return np.queueIndex != -1 && ((RepeatItem) item).getSongId() == np.queueIndex;
        } else if (item instanceof SongItem2) {
            return np.id != -1 && ((SongItem2) item).getSongId() == np.id;
        }

        return false;
    }

    public static void scrollToPlaying(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, ItemManager manager) {
        if (manager == null) {
            return;
        }
        // Only a null manager returns early. Otherwise adapter.notifyDataSetChanged() runs whether or not a match is
        // found.
        Item i = findPlayingItem(manager, NowPlaying.getInstance());
        if (i != null) {
            final int itemIndex = i.getIndexInManager();
            // The visitor gets the first and last visible adapter positions.
            RecyclerViewUtils.forEachVisible(recyclerView, (first, last) -> {
                if (itemIndex != -1) {
                    // Items below the visible range keep one row above them in view
                    int targetPos = itemIndex;
                    // With first = 10 and last = 20: index 5 scrolls to 5, index 15 is already
                    // visible and needs no scroll, and index 30 scrolls to 29. The zero check
                    // keeps the target from becoming -1.
                    if (itemIndex >= first) {
                        if (itemIndex <= last) {
                            return;
                        }
                        targetPos = itemIndex == 0 ? itemIndex : itemIndex - 1;
                    }
                    manager.scrollToIndex(targetPos);
                }
            });
        }

        adapter.notifyDataSetChanged();
    }
}
