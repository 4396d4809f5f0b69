/*
 * Loads the list MediaQuery.queryArtists returns, sorts it with ArtistComparators for the current
 * sort mode and keeps a query-filtered view. Both lists stay empty until refresh runs. setSortMode
 * resorts and refilters the loaded data, and setQuery only refilters it.
 */
package com.renverio.app.musicplayer.songlist;

import android.content.Context;

import com.renverio.app.musicplayer.events.MediaQuery;
import com.renverio.app.musicplayer.filter.SingleFilter;
import com.renverio.app.musicplayer.track.sort.ArtistComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortedGenreList {
    private final List<SingleFilter> allItems;
    private final List<SingleFilter> filteredItems;
    private int sortMode;
    private String query;

    public SortedGenreList(int sortMode) {
        this.allItems = new ArrayList<SingleFilter>();
        this.filteredItems = new ArrayList<SingleFilter>();

        this.query = "";
        this.sortMode = sortMode;
    }

    private void loadAll(Context context) {
        // Cleared first so each refresh replaces the previous load.
        this.allItems.clear();
        List<SingleFilter> items = MediaQuery.queryArtists(context);
        this.allItems.addAll(items);
    }

    private void applyFilter() {
        filteredItems.clear();
        // Blank or null queries keep every item; others are tested by SingleFilter.matches.
        if (query == null || query.trim().length() == 0) {
            filteredItems.addAll(allItems);
        }
        else
        {
            for (SingleFilter item : allItems) {
                if (item.matches(query)) {
                    filteredItems.add(item);
                }
            }
        }
    }

    private void applySort() {
        // Only allItems is reordered here, so callers refilter afterward to carry the order into
        // the view.
        Collections.sort(allItems, ArtistComparators.getComparator(sortMode));
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
        applySort();
        applyFilter();
    }

    public List<SingleFilter> getFilteredItems() {
        // The returned list is live and is rewritten by later refresh, setSortMode or setQuery
        // calls.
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
