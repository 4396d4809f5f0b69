/*
 * Supplies the sort key SortedQueue uses to order and relocate entries.
 */
package com.renverio.app.musicplayer.playback.queue;

public interface Orderable {
    long getOrder();
}
