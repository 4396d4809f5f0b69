/*
 * Holds a value and tells each listener, in the order they were added, when it changes. A change
 * is detected by reference, so an equal but distinct object still notifies listeners while the
 * same instance does not. The value is stored before the callbacks run, so getValue inside a
 * callback returns the new value. setValue passes -1 as the position, and setValueAt passes the
 * caller's position. dispose sets the list to null, so it must be the last call, since only
 * removeListener checks for null.
 */
package com.renverio.app.musicplayer.ui.state;

import java.util.ArrayList;
import java.util.List;

public class ObservableState<T> {

    public interface StateListener<T> {
        void onStateChanged(T state, T oldState, int at);
    }

    private List<StateListener<T>> listeners = new ArrayList<>();
    private T value;

    public ObservableState(T value) {
        this.value = value;
    }

    public void addListener(StateListener<T> listener) {
        listeners.add(listener);
    }

    public T getValue() {
        return value;
    }

    public void dispose() {
        listeners.clear();
        listeners = null;
    }

    public void removeListener(StateListener<T> listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void setValue(T value) {
        T oldValue = this.value;
        if (oldValue != value) {
            this.value = value;
            for (StateListener<T> listener : listeners) {
                listener.onStateChanged(value, oldValue, -1);
            }
        }
    }

    public void setValueAt(T value, int at) {
        T oldValue = this.value;
        if (oldValue != value) {
            this.value = value;
            for (StateListener<T> listener : listeners) {
                listener.onStateChanged(value, oldValue, at);
            }
        }
    }
}
