/*
 * Walks a list in order and passes each item that is an instance of the given class, already cast,
 * to the visitor.
 */
package com.renverio.app.musicplayer.library;

import com.renverio.app.musicplayer.list.Item;

import java.util.List;

public class ListFilter {
    public static <T> void forEachInstance(List<Item> list, Class<T> cls, Visitor<T> consumer) {
        for (Item item : list) {
            if (cls.isInstance(item)) {
                consumer.accept((T) item);
            }
        }
    }

    public interface Visitor<T> {
        void accept(T item);
    }
}
