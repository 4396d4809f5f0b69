/*
 * Holds OrderedSongEntry rows loaded from FavoriteDao, with a query-filtered view that getItems
 * returns and reloads when stale. sortAndSave orders the entries with FolderComparators, hands
 * their existing sort-order values back in ascending order and writes them through
 * DbTransactions.writeToContext. Unlike FilterableCache, sortAndSave does not reload stale data
 * first.
 */
package com.renverio.app.musicplayer.songlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renverio.app.musicplayer.database.repeat.FavoriteDao;
import com.renverio.app.musicplayer.library.playlist.OrderedSongEntry;
import com.renverio.app.musicplayer.track.db.DbTransactions;
import com.renverio.app.musicplayer.track.sort.FolderComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistCache {
    private final List<OrderedSongEntry> items;
    private final List<OrderedSongEntry> filteredItems;
    private String query;
    private boolean stale;

    public PlaylistCache() {
        this.items = new ArrayList<>();
        this.filteredItems = new ArrayList<>();
        this.query = "";
        this.stale = false;
    }

    /**
     * The i-th entry gets the i-th smallest original value: entries with orders 7 and 3 that sort
     * as (7, 3) end up holding 3 and 7.
     */
    private void updateOrder(int count, List ids, SQLiteDatabase db) {
        for (int i = 0; i < count; i++) {
            OrderedSongEntry mediaItem = items.get(i);
            mediaItem.setSortOrder((long) ids.get(i));
            mediaItem.saveSortOrder(db);
        }
    }

    private void loadFromDatabase(Context context, SQLiteDatabase db) {
        this.items.addAll(FavoriteDao.getAllFavorites(context, db));
    }

    private void load(Context context) {
        // Cleared here because loadFromDatabase only appends.
        this.items.clear();
        DbTransactions.readFromContext(context, db -> loadFromDatabase(context, db));
    }

    private void applyFilter() {
        filteredItems.clear();
        if (query == null || query.trim().length() == 0) {
            filteredItems.addAll(this.items);
        }
        else
        {
            for (OrderedSongEntry item : this.items) {
                // Matching is left to OrderedSongEntry.matches, given the raw query.
                if (item.matches(this.query)) {
                    filteredItems.add(item);
                }
            }
        }
    }

    public void sortAndSave(Context context, int sortMode) {
        // Sorts the cached entries as they are, with no stale check.
        Collections.sort(items, FolderComparators.getComparator(sortMode));

        List ids = new ArrayList<Long>();
        for (OrderedSongEntry item : this.items) {
            ids.add(item.getSortOrder());
        }
        // The collected values are sorted ascending so they can be assigned to the entries by
        // position.
        Collections.sort(ids);

        int count = this.items.size();

        DbTransactions.writeToContext(context, db -> updateOrder(count, ids, db));
        // Refilters so the view follows the new order.
        applyFilter();
    }

    public List<OrderedSongEntry> getItems(Context context) {
        if (this.stale) {
            reload(context);
        }
        // Returns the live list, which later setQuery or reload calls rewrite.
        return this.filteredItems;
    }

    public void invalidate() {
        this.stale = true;
    }

    public void reload(Context context) {
        this.stale = false;
        load(context);
        applyFilter();
    }

    public void setQuery(String query) {
        this.query = query;
        applyFilter();
    }
}
