/*
 * Chooses a comparator for CombinedFilter entries by title from a two-slot table. A parallel table
 * of SortMenu orders lets a menu choice become an index and an index become an order again. Index
 * 0 sorts ascending and index 1 descending, and indexes past the end fall back to 0.
 */
package com.renverio.app.musicplayer.track.sort;

import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.filter.CombinedFilter;

import java.util.Comparator;

public class AlbumComparators {

    private static final SortMenu.SortOrder[] sortTypes =
            new SortMenu.SortOrder[] {
                    SortMenu.SortOrder.ALPHABET, SortMenu.SortOrder.ALPHABET_REVERSE,
            };

    private static final Comparator<CombinedFilter> byTitle =
            (o1, o2) -> {
                String title1 = o1.title;
                String title2 = o2.title;

                // Null titles count as empty strings, so they come first when ascending and last
                // when descending. String.compareTo compares UTF-16 code units, so case matters:
                // "Zebra" sorts before "apple" because 'Z' is 90 and 'a' is 97.
                if (title1 == null) title1 = "";
                if (title2 == null) title2 = "";

                return title1.compareTo(title2);
            };

    private static final Comparator<CombinedFilter> byTitleDescending =
            (o1, o2) -> {
                String title1 = o1.title;
                String title2 = o2.title;

                if (title1 == null) title1 = "";
                if (title2 == null) title2 = "";

                // Negating the ascending result reverses the order, and equal titles still give 0.
                return title1.compareTo(title2) * -1;
            };

    @SuppressWarnings("unchecked")
    private static final Comparator<CombinedFilter>[] comparators =
            new Comparator[] {
                    byTitle, // 0
                    byTitleDescending // 1
            };

    /**
     * Get a comparator
     *
     * @param index the index of the comparator
     * @return The comparator
     */
    public static Comparator<CombinedFilter> getComparator(int index) {
        // Only indexes at or past the end are caught, so a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (index >= comparators.length) {
            return comparators[0]; // default
        }
        return comparators[index];
    }

    public static SortMenu.SortOrder getSortType(int index) {
        if (index >= comparators.length) {
            return sortTypes[0]; // default
        }
        return sortTypes[index];
    }

    public static int indexOfSortType(SortMenu.SortOrder sortType) {
        int length = sortTypes.length;
        for (int i = 0; i < length; i++) {
            if (sortType == sortTypes[i]) {
                return i;
            }
        }
        // An order not in the table, or null, maps to 0, which is the ascending title sort.
        return 0;
    }
}
