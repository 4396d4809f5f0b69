/*
 * Provides two comparators for FolderFilter items based on getRelativeName, with slot 0 ascending
 * and slot 1 descending. getComparator falls back to the ascending comparator when the index is
 * past the end. Unlike the other comparator classes in this package, it has no table of sort
 * orders and no lookup from an order to an index.
 */
package com.renverio.app.musicplayer.track.sort;

import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.filter.FolderFilter;

import java.util.Comparator;

public class TagComparators {
    private static final Comparator<FolderFilter> byTitle =
            (o1, o2) -> {
                String title1 = o1.getRelativeName();
                String title2 = o2.getRelativeName();

                // A null relative name becomes an empty string, so it sorts before every other
                // name when ascending. The comparison uses String.compareTo and is case-sensitive.
                if (title1 == null) title1 = "";
                if (title2 == null) title2 = "";

                return title1.compareTo(title2);
            };


    private static final Comparator<FolderFilter> byTitleDescending =
            (o1, o2) -> {
                String title1 = o1.getRelativeName();
                String title2 = o2.getRelativeName();

                if (title1 == null) title1 = "";
                if (title2 == null) title2 = "";

                // Negating the ascending result reverses the order, and equal names still compare
                // as 0.
                return title1.compareTo(title2) * -1;
            };

    @SuppressWarnings("unchecked")
    private static final Comparator<FolderFilter>[] comparators =
            new Comparator[] {
                    byTitle, // 0 (title asc)
                    byTitleDescending // 1 (title desc)
            };

    static {
        SortMenu.SortOrder ascending = SortMenu.SortOrder.ALPHABET;
        SortMenu.SortOrder descending = SortMenu.SortOrder.ALPHABET_REVERSE;
    }

    /**
     * Returns a comparator
     *
     * @param index The index of the comparator
     */
    public static Comparator<FolderFilter> getComparator(int index) {
        // Indexes of 2 and above return the ascending comparator, and a negative index throws.
        if (index >= comparators.length) {
            return comparators[0]; // Default = title asc
        }
        return comparators[index];
    }


}
