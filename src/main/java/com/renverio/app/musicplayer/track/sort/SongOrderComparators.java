/*
 * Offers three comparators for PlaylistBase lists: the stored order value, title ascending and
 * title descending. Titles are compared with AppUtils.compareCollated. sortTypes lists
 * USER_DEFINED, ALPHABET and ALPHABET_REVERSE at the same three positions, so the index that
 * indexOfSortType returns selects the matching comparator.
 */
package com.renverio.app.musicplayer.track.sort;

import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.library.playlist.PlaylistBase;

import java.util.Comparator;

public class SongOrderComparators {

    private static final SortMenu.SortOrder[] sortTypes =
            new SortMenu.SortOrder[] {
                    SortMenu.SortOrder.USER_DEFINED,
                    SortMenu.SortOrder.ALPHABET,
                    SortMenu.SortOrder.ALPHABET_REVERSE,
            };

    private static final Comparator<PlaylistBase> byOrder =
            (o1, o2) -> {
                // A smaller getSortOrder comes first, so entries stored as 2, 0 and 1 sort to 0,
                // 1, 2, and ties give 0.
                if (o1.getSortOrder() > o2.getSortOrder()) {
                    return 1;
                } else if (o1.getSortOrder() == o2.getSortOrder()) {
                    return 0;
                } else {
                    return -1;
                }
            };

    private static final Comparator<PlaylistBase> byName =
            (o1, o2) -> AppUtils.compareCollated(o1.getTitle(), o2.getTitle());

    private static final Comparator<PlaylistBase> byNameDescending =
            (o1, o2) -> AppUtils.compareCollated(o1.getTitle(), o2.getTitle()) * -1;

    @SuppressWarnings("unchecked")
    private static final Comparator<PlaylistBase>[] comparators =
            new Comparator[] {
                    byOrder, // 0
                    byName, // 1
                    byNameDescending // 2
            };

    /**
     * Get a comparator
     *
     * @param index The index of the comparator
     * @return the comparator
     */
    public static Comparator<PlaylistBase> getComparator(int index) {
        // Indexes of 3 and above fall back to the stored order, while negative indexes are not
        // handled and throw.
        if (index >= comparators.length) {
            return comparators[0]; // Default = order
        } else {
            return comparators[index];
        }
    }

    public static int indexOfSortType(SortMenu.SortOrder sortType) {
        int length = sortTypes.length;
        for (int i = 0; i < length; i++) {
            if (sortType == sortTypes[i]) {
                return i;
            }
        }
        // An order outside the three listed, for example DATE_ADDED, returns 0, which selects the
        // stored order.
        return 0;
    }
}
