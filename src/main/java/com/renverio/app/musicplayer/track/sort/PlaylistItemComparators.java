/*
 * Supplies comparators for MediaItem lists from an eight-slot table, matched position by position
 * with eight SortMenu orders. This table has no user-defined slot, so the fallback is slot 0,
 * which is paired with DATE_ADDED. The public byName and byNameDescending compare artists with
 * AppUtils.compareCollated, and FolderComparators and SongComparators reuse them for their artist
 * slots.
 */
package com.renverio.app.musicplayer.track.sort;

import com.renverio.app.musicplayer.MediaItem;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.common.SongComparators;
import com.renverio.app.musicplayer.menus.SortMenu;

import java.util.Comparator;

public class PlaylistItemComparators {

    public static Comparator<MediaItem> byName =
            (o1, o2) -> AppUtils.compareCollated(o1.getArtist(), o2.getArtist());

    public static Comparator<MediaItem> byNameDescending =
            (o1, o2) -> AppUtils.compareCollated(o1.getArtist(), o2.getArtist()) * -1;

    private static final SortMenu.SortOrder[] sortTypes =
            new SortMenu.SortOrder[] {
                    SortMenu.SortOrder.DATE_ADDED, // 0
                    SortMenu.SortOrder.DATE_ADDED_REVERSE, // 1
                    SortMenu.SortOrder.ALPHABET, // 2
                    SortMenu.SortOrder.ALPHABET_REVERSE, // 3
                    SortMenu.SortOrder.FILE_NAME, // 4
                    SortMenu.SortOrder.FILE_NAME_REVERSE, // 5
                    SortMenu.SortOrder.ARTIST, // 6
                    SortMenu.SortOrder.ARTIST_REVERSE // 7
            };

    /**
     * Slot i here must stay paired with sortTypes[i], because indexOfSortType and getSortType
     * index sortTypes while getComparator indexes this array.
     */
    @SuppressWarnings("unchecked")
    private static final Comparator<MediaItem>[] comparators =
            new Comparator[] {
                    SongComparators.playCountDesc, // 0
                    SongComparators.playCountAsc, // 1
                    SongComparators.titleAsc, // 2
                    SongComparators.titleDesc, // 3
                    SongComparators.pathAsc, // 4
                    SongComparators.pathDesc, // 5
                    byName, // 6
                    byNameDescending // 7
            };

    /**
     * Get a comparator
     *
     * @param index The index of the comparator
     * @return the comparator
     */
    public static Comparator<MediaItem> getComparator(int index) {
        // Indexes of 8 and above get slot 0, while a negative index is not checked and throws.
        if (index >= comparators.length) {
            return comparators[0]; // default
        } else {
            return comparators[index];
        }
    }

    /**
     * Get a sort mode
     *
     * @param index The index of the sort mode
     */
    public static SortMenu.SortOrder getSortType(int index) {
        // Bounds are checked against comparators.length, and both arrays have eight entries, so
        // any index from 0 to 7 is also valid for sortTypes.
        if (index >= comparators.length) {
            return sortTypes[0]; // default
        } else {
            return sortTypes[index];
        }
    }

    public static int indexOfSortType(SortMenu.SortOrder sortType) {
        int length = sortTypes.length;
        for (int i = 0; i < length; i++) {
            if (sortType == sortTypes[i]) {
                return i;
            }
        }
        // Orders not listed here, including USER_DEFINED, map to 0, the first slot.
        return 0;
    }
}
