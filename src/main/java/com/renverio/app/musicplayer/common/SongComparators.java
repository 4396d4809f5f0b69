/*
 * Comparators for sorting MediaItem lists in either direction by getDateModified, by file name, or
 * by title. The name and title orders use locale collation through AppUtils.compareCollated.
 */
package com.renverio.app.musicplayer.common;

import com.renverio.app.musicplayer.MediaItem;

import java.util.Comparator;

public class SongComparators {

    /**
     * Orders by getDateModified with larger values first; equal values compare as 0.
     */
    public static Comparator<MediaItem> playCountDesc = (o1, o2) -> {
        if (o1.getDateModified() > o2.getDateModified()) {
            return -1;
        } else if (o1.getDateModified() == o2.getDateModified()) {
            return 0;
        } else return 1;
    };

    /**
     * Same test as above with the signs swapped, so smaller getDateModified values come first.
     */
    public static Comparator<MediaItem> playCountAsc = (o1, o2) -> {
        if (o1.getDateModified() > o2.getDateModified()) {
            return 1;
        } else if (o1.getDateModified() == o2.getDateModified()) {
            return 0;
        } else return -1;
    };

    /**
     * Compares only the part after the last '/', so the folder does not affect the order.
     */
    public static Comparator<MediaItem> pathAsc = (o1, o2) ->
            AppUtils.compareCollated(getFileName(o1.getFilePath()), getFileName(o2.getFilePath()));

    public static Comparator<MediaItem> pathDesc = (o1, o2) ->
            AppUtils.compareCollated(getFileName(o1.getFilePath()),
                    getFileName(o2.getFilePath())) * -1;

    public static Comparator<MediaItem> titleAsc = (o1, o2) -> AppUtils.compareCollated(o1.getTitle(), o2.getTitle());

    public static Comparator<MediaItem> titleDesc = (o1, o2) -> AppUtils.compareCollated(o1.getTitle(), o2.getTitle()) * -1;

    /**
     * "/music/a/Song.mp3" gives "Song.mp3". A path without '/' is returned whole, since
     * lastIndexOf yields -1 and substring(0) is taken.
     */
    private static String getFileName(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

}
