/*
 * Callback receiving a boolean flag together with a payload of type T.
 */
package com.renverio.app.musicplayer.settings3;

public interface PairCallback<T> {
    void onResult(boolean bool,T datas);
}
