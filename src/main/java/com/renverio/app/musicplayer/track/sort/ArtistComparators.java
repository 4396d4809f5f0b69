/*
 * Picks a comparator for SingleFilter entries by their title field, with slot 0 ascending and slot
 * 1 descending. sortTypes holds the matching SortMenu orders at the same positions, so
 * indexOfSortType and getSortType convert between an order and the index that getComparator takes.
 */
package com.renverio.app.musicplayer.track.sort;

import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.filter.SingleFilter;

import java.util.Comparator;

public class ArtistComparators {

    private static final SortMenu.SortOrder[] sortTypes =
            new SortMenu.SortOrder[] {
                    SortMenu.SortOrder.ALPHABET, SortMenu.SortOrder.ALPHABET_REVERSE
            };

    private static final Comparator<SingleFilter> byName =
            (o1, o2) -> {
                String title1 = o1.title;
                String title2 = o2.title;

                // Missing titles become empty strings before the case-sensitive String.compareTo.
                // As a result, two null titles compare equal, and a null title sorts ahead of "A"
                // when ascending.
                if (title1 == null) title1 = "";
                if (title2 == null) title2 = "";

                return title1.compareTo(title2);
            };

    private static final Comparator<SingleFilter> byNameDescending =
            (o1, o2) -> {
                String title1 = o1.title;
                String title2 = o2.title;

                if (title1 == null) title1 = "";
                if (title2 == null) title2 = "";

                return title1.compareTo(title2) * -1;
            };

    @SuppressWarnings("unchecked")
    private static final Comparator<SingleFilter>[] comparators =
            new Comparator[] {
                    byName, // 0
                    byNameDescending // 1
            };

    /**
     * Get a comparator
     *
     * @param index the index of the comparator
     * @return The comparator
     */
    public static Comparator<SingleFilter> getComparator(int index) {
        // Indexes of 2 or more return the ascending comparator, and a negative index is not caught
        // and throws.
        if (index >= comparators.length) {
            return comparators[0]; // default
        }
        return comparators[index];
    }

    public static SortMenu.SortOrder getSortType(int index) {
        // Both tables hold two entries, so checking against comparators.length also keeps the
        // index within sortTypes.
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
        // Any order other than the two listed, for example ARTIST, gives 0.
        return 0;
    }
}
