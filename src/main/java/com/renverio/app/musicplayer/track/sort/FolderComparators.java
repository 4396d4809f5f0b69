/*
 * Chooses a comparator for OrderedSongEntry lists from a nine-slot table, with nine SortMenu
 * orders at the same positions. Slot 0 keeps the stored user position. Slots 1 to 6 reuse
 * comparators from the common SongComparators, and slots 7 and 8 borrow the artist comparators
 * from PlaylistItemComparators. indexOfSortType turns a menu choice into the index that
 * getComparator expects.
 */
package com.renverio.app.musicplayer.track.sort;

import com.renverio.app.musicplayer.common.SongComparators;
import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.library.playlist.OrderedSongEntry;

import java.util.Comparator;

public class FolderComparators {

    private static final SortMenu.SortOrder[] sortTypes =
            new SortMenu.SortOrder[] {
                    SortMenu.SortOrder.USER_DEFINED, // 0
                    SortMenu.SortOrder.DATE_ADDED, // 1
                    SortMenu.SortOrder.DATE_ADDED_REVERSE, // 2
                    SortMenu.SortOrder.ALPHABET, // 3
                    SortMenu.SortOrder.ALPHABET_REVERSE, // 4
                    SortMenu.SortOrder.FILE_NAME, // 5
                    SortMenu.SortOrder.FILE_NAME_REVERSE, // 6
                    SortMenu.SortOrder.ARTIST, // 7
                    SortMenu.SortOrder.ARTIST_REVERSE // 8
            };

    private static final Comparator<OrderedSongEntry> byPosition =
            (o1, o2) -> {
                // Compares stored positions directly, so positions 3, 1 and 2 sort to 1, 2, 3.
                // Equal positions give 0, which lets a stable sort keep those entries in their
                // incoming order.
                if (o1.getSortOrder() > o2.getSortOrder()) {
                    return 1;
                } else if (o1.getSortOrder() == o2.getSortOrder()) {
                    return 0;
                } else {
                    return -1;
                }
            };

    /**
     * The index that indexOfSortType finds in sortTypes selects the right slot here only while
     * both arrays list their entries in the same order, so add or move entries in both together.
     */
    @SuppressWarnings("unchecked")
    private static final Comparator<OrderedSongEntry>[] comparators =
            new Comparator[] {
                    byPosition, // 0 (user defined)
                    SongComparators.playCountDesc, // 1
                    SongComparators.playCountAsc, // 2
                    SongComparators.titleAsc, // 3
                    SongComparators.titleDesc, // 4
                    SongComparators.pathAsc, // 5
                    SongComparators.pathDesc, // 6
                    PlaylistItemComparators.byName, // 7
                    PlaylistItemComparators.byNameDescending // 8
            };

    /**
     * Returns a song comparator
     *
     * @param index The index of the comparator
     */
    public static Comparator<OrderedSongEntry> getComparator(int index) {
        // Indexes of 9 and above fall back to the user-defined position, and negative indexes
        // throw.
        if (index >= comparators.length) {
            return comparators[0]; // Default = position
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
        // An order absent from the table, such as START_TIME, yields 0, so the list keeps the
        // user-defined position sort.
        return 0;
    }
}
