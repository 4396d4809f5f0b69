/*
 * Maps SortMenu orders to comparators for PlaylistSong lists through two nine-entry arrays kept in
 * the same order. Slot 0 sorts by the stored order value, and slots 1 to 6 come from the common
 * SongComparators. Slots 7 and 8 take the artist comparators from PlaylistItemComparators. Unknown
 * orders and indexes past the end both lead to slot 0.
 */
package com.renverio.app.musicplayer.track.sort;

import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.library.playlist.PlaylistSong;

import java.util.Comparator;

public class SongComparators {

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

    private static final Comparator<PlaylistSong> byVersion =
            (o1, o2) -> {
                // Orders ascending by getSortOrder, so values 5, 2 and 9 come out as 2, 5, 9.
                // Equal values compare as 0.
                if (o1.getSortOrder() > o2.getSortOrder()) {
                    return 1;
                } else if (o1.getSortOrder() == o2.getSortOrder()) {
                    return 0;
                } else {
                    return -1;
                }
            };

    /**
     * Slots 1 to 6 name the common SongComparators by its full name because this class has the
     * same simple name, which would otherwise refer to this class itself.
     */
    @SuppressWarnings("unchecked")
    private static final Comparator<PlaylistSong>[] comparators =
            new Comparator[] {
                    byVersion, // 0
                    com.renverio.app.musicplayer.common.SongComparators.playCountDesc, // 1
                    com.renverio.app.musicplayer.common.SongComparators.playCountAsc, // 2
                    com.renverio.app.musicplayer.common.SongComparators.titleAsc, // 3
                    com.renverio.app.musicplayer.common.SongComparators.titleDesc, // 4
                    com.renverio.app.musicplayer.common.SongComparators.pathAsc, // 5
                    com.renverio.app.musicplayer.common.SongComparators.pathDesc, // 6
                    PlaylistItemComparators.byName, // 7
                    PlaylistItemComparators.byNameDescending // 8
            };

    /**
     * Get a comparator
     *
     * @param index The index of the comparator
     * @return the comparator
     */
    public static Comparator<PlaylistSong> getComparator(int index) {
        // Any index of 9 or more returns byVersion, and a negative index throws.
        if (index >= comparators.length) {
            return comparators[0]; // Default = version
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
        // An order that is not listed, such as START_TIME, gives 0, and getComparator(0) is
        // byVersion.
        return 0;
    }
}
