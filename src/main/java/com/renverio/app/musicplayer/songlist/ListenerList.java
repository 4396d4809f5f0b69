package com.renverio.app.musicplayer.songlist;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listeners held weakly, so registering does not keep a listener alive. addListener and register
 * add, prepareForIteration and prune drop cleared references; iteration skips cleared ones.
 */
public class ListenerList<T> implements Iterable<T> {
    private final List<WeakReference<T>> listeners = new ArrayList<>();

    public void addListener(T listener) {
        listeners.add(new WeakReference<>(listener));
    }

    public void register(T listener) {
        addListener(listener);
    }

    public void remove(T listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            T item = listeners.get(i).get();
            if (item == null || item == listener) {
                listeners.remove(i);
            }
        }
    }

    public void prepareForIteration() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).get() == null) {
                listeners.remove(i);
            }
        }
    }

    public void prune() {
        prepareForIteration();
    }

    /**
     * Iterates over a snapshot, so a listener may add or remove listeners while being called.
     */
    @Override
    public Iterator<T> iterator() {
        List<T> live = new ArrayList<>();
        for (WeakReference<T> ref : listeners) {
            T item = ref.get();
            if (item != null) {
                live.add(item);
            }
        }
        return live.iterator();
    }
}
