/*
 * Keeps playlist entries in memory, loaded by a subclass's fetch, plus a filtered view that
 * getItems hands out. invalidate only marks the data stale, and the next getItems or sortAndSave
 * reloads it. reload clears allItems, fetches, then refilters. sortAndSave orders the entries with
 * a comparator, then reassigns their existing sort-order values in ascending order and writes them
 * in one transaction.
 */
package com.renverio.app.musicplayer.songlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.track.sort.SongOrderComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class FilterableCache<T> {
    protected final List<PlaylistBase<T>> allItems;
    private final List<PlaylistBase<T>> filteredItems;
    private String query;
    /**
     * Set by invalidate and cleared at the start of reload, before fetch runs.
     */
    private boolean stale;

    public FilterableCache() {
        this.allItems = new ArrayList<>();
        this.filteredItems = new ArrayList<>();
        this.query = "";
        this.stale = false;
    }

    protected abstract void fetch(Context context);

    /**
     * Pairs the i-th entry of the sorted list with the i-th smallest stored value, so the set of
     * values is kept but reassigned. Entries A(5), B(2), C(9) sorted to C, A, B with ids [2, 5, 9]
     * end as C=2, A=5, B=9.
     */
    private void updateOrder(int count, List ids, SQLiteDatabase db) {
        for (int i = 0; i < count; i++) {
            PlaylistBase<T> entry = allItems.get(i);
            entry.setSortOrder((long) ids.get(i));
            entry.saveSortOrder(db);
        }
    }

    private void applyFilter() {
        filteredItems.clear();
        if (query == null || query.trim().length() == 0) {
            filteredItems.addAll(this.allItems);
        }
        else
        {
            for (PlaylistBase<T> item : this.allItems) {
                if (matches(item, this.query)) {
                    filteredItems.add(item);
                }
            }
        }
    }

    /**
     * A null entry never matches; otherwise the title is stripped of spaces and quotes and
     * upper-cased in the US locale before the substring test.
     */
    private boolean matches(PlaylistBase<T> entry, String query) {
        return entry != null &&
                AppUtils.removeSpacesAndQuotes(entry.getTitle())
                        .toUpperCase(Locale.US)
                        .contains(query);
    }

    private void applySort(int sortMode) {
        Collections.sort(allItems, SongOrderComparators.getComparator(sortMode));
    }

    /**
     * Appends to both lists without testing the query, so the entry shows in getItems until the
     * next applyFilter.
     */
    public void add(PlaylistBase<T> entry) {
        allItems.add(entry);
        filteredItems.add(entry);
    }

    public void sortAndSave(Context context, int sortMode) {
        // Reloads first when stale, so the sort and the saved values act on fresh data.
        if (this.stale) {
            reload(context);
        }
        applySort(sortMode);

        List ids = new ArrayList<Long>();
        for (PlaylistBase<T> item : this.allItems) {
            ids.add(item.getSortOrder());
        }
        // Values are collected before any write; sorting them gives the ascending slots that
        // updateOrder hands out by position.
        Collections.sort(ids);

        int count = this.allItems.size();

        // The filtered view is rebuilt after the write because it still holds the pre-sort order.
        DbTransactions.writeWithTransaction(context, db -> updateOrder(count, ids, db));
        applyFilter();
    }

    public List<PlaylistBase<T>> getItems(Context context) {
        if (this.stale) {
            reload(context);
        }
        // Returns the live list, not a copy; later setQuery, add or reload calls change what the
        // caller holds.
        return this.filteredItems;
    }

    public void invalidate() {
        this.stale = true;
    }

    public void reload(Context context) {
        this.stale = false;
        this.allItems.clear();
        fetch(context);
        applyFilter();
    }

    public void setQuery(String query) {
        this.query = query;
        applyFilter();
    }
}
