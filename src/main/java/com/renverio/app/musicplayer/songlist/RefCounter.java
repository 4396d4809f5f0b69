/*
 * Keeps two counters per long id: a total and a flagged count, with the unflagged count derived as
 * their difference. Lookups of an unknown id return 0 without creating an entry, while each
 * mutator creates a zeroed pair first. Nothing bounds the counts below zero.
 */
package com.renverio.app.musicplayer.songlist;

import android.util.LongSparseArray;

public class RefCounter {
    /** [0] = total, [1] = flagged */
    LongSparseArray<int[]> counts = new LongSparseArray<>();

    /**
     * Creates and stores a zeroed pair on first use, so later mutators find the same array.
     */
    private int[] getOrCreate(long id) {
        int[] pair = counts.get(id);
        if (pair == null) {
            pair = new int[2];
            counts.put(id, pair);
        }
        return pair;
    }

    public void clear() {
        counts.clear();
    }

    public void decrementFlagged(long id) {
        int[] pair = getOrCreate(id);
        pair[1] --;
    }

    public int getTotal(long id) {
        int[] pair = counts.get(id);
        if (pair == null) {
            return 0;
        }
        return pair[0];
    }

    /**
     * After add(id, true) and add(id, false), total is 2 and flagged is 1, so this returns 1.
     */
    public int getUnflaggedCount(long id) {
        int[] pair = counts.get(id);
        if (pair == null) {
            return 0;
        }
        return pair[0] - pair[1];
    }

    public int getFlaggedCount(long id) {
        int[] pair = counts.get(id);
        if (pair == null) {
            return 0;
        }
        return pair[1];
    }

    public void incrementFlagged(long id) {
        int[] pair = getOrCreate(id);
        pair[1] ++;
    }

    public void add(long id, boolean flagged) {
        int[] pair = getOrCreate(id);
        pair[0] ++;
        if (flagged) {
            pair[1] ++;
        }
    }

    /**
     * Also creates a zeroed pair for an unknown id, leaving it at total -1.
     */
    public void remove(long id, boolean flagged) {
        int[] pair = getOrCreate(id);
        pair[0] --;
        if (flagged) {
            pair[1] --;
        }
    }
}
