/*
 * Loads the list MediaQuery.queryAlbums returns, sorts it with AlbumComparators for the current
 * sort mode and keeps a view filtered by query. Nothing loads lazily: both lists stay empty until
 * refresh is called. setSortMode and setQuery rework only the data last loaded.
 */
package com.renverio.app.musicplayer.songlist;

import android.content.Context;

import com.renverio.app.musicplayer.events.MediaQuery;
import com.renverio.app.musicplayer.filter.CombinedFilter;
import com.renverio.app.musicplayer.track.sort.AlbumComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortedFolderList {
    private final List<CombinedFilter> allItems;
    private final List<CombinedFilter> filteredItems;
    private int sortMode;
    private String query;

    public SortedFolderList(int sortMode) {
        this.allItems = new ArrayList<CombinedFilter>();
        this.filteredItems = new ArrayList<CombinedFilter>();

        this.query = "";
        this.sortMode = sortMode;
    }

    private void loadAll(Context context) {
        // Cleared first so a repeated refresh replaces rather than appends.
        this.allItems.clear();
        List<CombinedFilter> folders = MediaQuery.queryAlbums(context);
        this.allItems.addAll(folders);
    }

    private void applyFilter() {
        filteredItems.clear();
        // A null or whitespace-only query passes every item; otherwise each item's
        // CombinedFilter.matches decides.
        if (query == null || query.trim().length() == 0) {
            filteredItems.addAll(allItems);
        }
        else
        {
            for (CombinedFilter item : allItems) {
                if (item.matches(query)) {
                    filteredItems.add(item);
                }
            }
        }
    }

    private void applySort() {
        // Sorts allItems in place; filteredItems is a separate list, so applyFilter must follow,
        // as in setSortMode and refresh.
        Collections.sort(allItems, AlbumComparators.getComparator(sortMode));
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        applySort();
        applyFilter();
    }

    public List<CombinedFilter> getFilteredItems() {
        // Returns the live list, which the next refresh, setSortMode or setQuery rewrites.
        return this.filteredItems;
    }

    public int getSortMode() {
        return this.sortMode;
    }

    public void refresh(Context context) {
        loadAll(context);
        applySort();
        applyFilter();
    }

    public void setQuery(String query) {
        this.query = query;
        applyFilter();
    }
}
