/*
 * Lets callers ask whether a mode is active and make it leave that mode.
 */
package com.renverio.app.musicplayer.core.library.contracts;

public interface SelectionMode {
    boolean isActive();
    void exit();
}
