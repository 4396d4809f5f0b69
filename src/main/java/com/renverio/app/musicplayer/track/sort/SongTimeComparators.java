/*
 * Sorts PlaylistEntry items by stored position, name, start time, end time or duration, each
 * ascending or descending, with nine comparators in all. The sortTypes array lists the matching
 * SortMenu orders at the same indexes, so indexOfSortType converts a menu choice into the index
 * that getComparator takes. The arrays interleave their entries rather than pairing each ascending
 * order with its reverse, so slot 3 is START_TIME and slot 5 is START_TIME_REVERSE. Unknown orders
 * and indexes past the end fall back to slot 0.
 */
package com.renverio.app.musicplayer.track.sort;

import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.menus.SortMenu;
import com.renverio.app.musicplayer.library.playlist.PlaylistEntry;

import java.util.Comparator;

public class SongTimeComparators {

    private static final SortMenu.SortOrder[] sortTypes =
            new SortMenu.SortOrder[] {
                    SortMenu.SortOrder.USER_DEFINED,
                    SortMenu.SortOrder.ALPHABET,
                    SortMenu.SortOrder.ALPHABET_REVERSE,
                    SortMenu.SortOrder.START_TIME,
                    SortMenu.SortOrder.END_TIME,
                    SortMenu.SortOrder.START_TIME_REVERSE,
                    SortMenu.SortOrder.END_TIME_REVERSE,
                    SortMenu.SortOrder.DURATION,
                    SortMenu.SortOrder.DURATION_REVERSE
            };

    private static final Comparator<PlaylistEntry> byPosition =
            (o1, o2) -> {
                // Orders by the stored position, so positions 4, 1 and 3 sort as 1, 3, 4, and
                // equal positions return 0.
                if (o1.getSortOrder() > o2.getSortOrder()) {
                    return 1;
                } else if (o1.getSortOrder() == o2.getSortOrder()) {
                    return 0;
                } else {
                    return -1;
                }
            };

    private static final Comparator<PlaylistEntry> byName =
            (o1, o2) -> AppUtils.compareCollated(o1.getName(), o2.getName());

    private static final Comparator<PlaylistEntry> byNameDescending =
            (o1, o2) -> AppUtils.compareCollated(o1.getName(), o2.getName()) * -1;

    /**
     * Long.compare returns a negative, zero or positive result without subtracting the raw times,
     * so large values cannot wrap around in the comparison.
     */
    private static final Comparator<PlaylistEntry> byStartTime =
            (o1, o2) -> Long.compare(o1.getStartTime(), o2.getStartTime());

    private static final Comparator<PlaylistEntry> byStartTimeDescending =
            (o1, o2) -> Long.compare(o1.getStartTime(), o2.getStartTime()) * -1;

    private static final Comparator<PlaylistEntry> byEndTime =
            (o1, o2) -> Long.compare(o1.getEndTime(), o2.getEndTime());

    private static final Comparator<PlaylistEntry> byEndTimeDescending =
            (o1, o2) -> Long.compare(o1.getEndTime(), o2.getEndTime()) * -1;

    private static final Comparator<PlaylistEntry> byDuration =
            (o1, o2) -> {
                // Duration is end minus start. An entry running from 1000 to 4000 lasts 3000, and
                // one from 0 to 2000 lasts 2000, so ascending puts the second entry first.
                long duration1 = (o1.getEndTime() - o1.getStartTime());
                long duration2 = (o2.getEndTime() - o2.getStartTime());
                return Long.compare(duration1, duration2);
            };

    private static final Comparator<PlaylistEntry> byDurationDescending =
            (o1, o2) -> {
                long duration1 = (o1.getEndTime() - o1.getStartTime());
                long duration2 = (o2.getEndTime() - o2.getStartTime());
                // The comparison of durations is the same as byDuration, and negating it puts the
                // longest entry first.
                return Long.compare(duration1, duration2) * -1;
            };

    /**
     * Entry i here must match sortTypes[i]. For example, index 4 pairs END_TIME with byEndTime,
     * and index 6 pairs END_TIME_REVERSE with byEndTimeDescending.
     */
    @SuppressWarnings("unchecked")
    private static final Comparator<PlaylistEntry>[] comparators =
            new Comparator[] {
                    byPosition, // 0 (user defined)
                    byName, // 1
                    byNameDescending, // 2
                    byStartTime, // 3
                    byEndTime, // 4
                    byStartTimeDescending, // 5
                    byEndTimeDescending, // 6
                    byDuration, // 7
                    byDurationDescending, // 8
            };

    /**
     * Get a comparator
     *
     * @param index The index of the comparator
     * @return the comparator
     */
    public static Comparator<PlaylistEntry> getComparator(int index) {
        // Indexes of 9 and above return byPosition, and a negative index throws
        // ArrayIndexOutOfBoundsException.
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
        // An order missing from the table, such as ARTIST, gives 0, which is the user-defined
        // position.
        return 0;
    }
}
