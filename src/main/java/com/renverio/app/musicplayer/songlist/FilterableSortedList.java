/*
 * Keeps a list of MediaItem loaded by a subclass, sorted by PlaylistItemComparators for the
 * current sort mode, plus a query-filtered view. invalidate only marks the data stale, and the
 * next getItems calls reload, which runs load, sort and filter in that order. setSortMode and
 * setQuery redo only the steps after loading.
 */
package com.renverio.app.musicplayer.songlist;

import android.content.Context;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.filter.SongFilter;
import com.renverio.app.musicplayer.track.sort.PlaylistItemComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FilterableSortedList {
    private final List<MediaItem> allItems;
    private final List<MediaItem> filteredItems;
    private int sortMode;
    /**
     * Starts null, which applyFilter treats like a blank query and so passes every item.
     */
    private String query;
    private boolean stale;

    public FilterableSortedList(int sortMode) {
        this.allItems = new ArrayList<MediaItem>();
        this.filteredItems = new ArrayList<MediaItem>();
        this.stale = false;

        this.sortMode = sortMode;
    }

    protected abstract List<MediaItem> loadItems(Context context);

    /**
     * Copies into the existing final list, so sorting it never reorders the list the subclass
     * returned.
     */
    private void setAllItems(List<MediaItem> items) {
        this.allItems.clear();
        this.allItems.addAll(items);
    }

    private void applyFilter() {
        filteredItems.clear();
        if (query == null || query.trim().length() == 0) {
            filteredItems.addAll(allItems);
        }
        else
        {
            for (MediaItem item : allItems) {
                // Each item is cast to SongFilter, so an item not implementing it throws
                // ClassCastException here.
                if (((SongFilter)item).matches(query)) {
                    filteredItems.add(item);
                }
            }
        }
    }

    private void applySort() {
        Collections.sort(allItems, PlaylistItemComparators.getComparator(sortMode));
    }

    /**
     * Sorting comes first because applyFilter copies allItems in its current order.
     */
    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        applySort();
        applyFilter();
    }

    public List<MediaItem> getItems(Context context) {
        if (stale) {
            reload(context);
        }
        // Returns the live filtered list, which later calls rewrite in place.
        return this.filteredItems;
    }

    public int getSortMode() {
        return this.sortMode;
    }

    public void invalidate() {
        this.stale = true;
    }

    /**
     * stale is cleared before loading; the load, sort, filter order matters since the filter
     * copies the sorted order.
     */
    public void reload(Context context) {
        this.stale = false;
        List<MediaItem> mediaItems = loadItems(context);
        setAllItems(mediaItems);

        applySort();
        applyFilter();
    }

    public void setQuery(String query) {
        this.query = query;
        applyFilter();
    }
}
