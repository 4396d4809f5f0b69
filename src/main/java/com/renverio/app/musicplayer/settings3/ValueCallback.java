/*
 * Callback that receives a single value of type T and returns nothing.
 */
package com.renverio.app.musicplayer.settings3;

public interface ValueCallback<T> {
    void accept(T value);
}
