/*
 * Groups the primary entry produced by a range edit with optional pieces cut from its start and
 * end; a split field stays null when no piece was created.
 */
package com.renverio.app.musicplayer.playback.queue;

public class QueueNode {
    private Orderable splitEnd, splitStart;
    private Orderable primary;

    public QueueNode( Orderable primary ) {
        this.primary = primary;
    }

    public Orderable getSplitEnd() {
        return splitEnd;
    }

    public Orderable getSplitStart() {
        return splitStart;
    }

    public Orderable getPrimary() {
        return primary;
    }

    public void setSplitEnd( Orderable splitEnd ) {
        this.splitEnd = splitEnd;
    }

    public void setSplitStart( Orderable splitStart ) {
        this.splitStart = splitStart;
    }
}
