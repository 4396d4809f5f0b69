/*
 * Static loops that pass each element of a list or int array to a callback, front to back or back
 * to front. ItemMatcher is declared here but no method in this class takes it.
 */
package com.renverio.app.musicplayer.songlist;

import java.util.List;

public class Iterations {
    public static <T> void forEachReversed(List<T> list, ItemVisitor<T> visitor) {
        // Walking from the last index down lets the visitor remove the current item without any
        // unvisited item shifting.
        for (int i = list.size() - 1; i > -1; i--) {
            T item = list.get(i);
            visitor.visit(item);
        }
    }

    public static <T> void forEachItem(List<T> list, ItemVisitor<T> visitor) {
        // Size is read once, so items the visitor appends are not visited.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            T item = list.get(i);
            visitor.visit(item);
        }
    }

    public static void forEachInt(int[] array, IntVisitor visitor) {
        int size = array.length;
        for (int i = 0; i < size; i++) {
            int item = array[i];
            visitor.visit(item);
        }
    }

    public interface ItemMatcher<T> {
        boolean matches(T item);
    }

    public interface ItemVisitor<T> {
        void visit(T item);
    }

    public interface IntVisitor {
        void visit(int i);
    }
}
