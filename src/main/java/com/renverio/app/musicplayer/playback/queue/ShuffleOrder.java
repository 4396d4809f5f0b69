/*
 * Holds a shuffled copy of a list and a cursor into it that wraps in both directions. shuffle puts
 * the chosen current item first at position 0 and the rest in random order. A position of -1 means
 * there is no current item.
 */
package com.renverio.app.musicplayer.playback.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShuffleOrder<T extends Orderable> {
    private final List<T> items    = new ArrayList<>();
    private       int     position = -1;

    public T getCurrent() {
        if ( items.isEmpty() || position == -1 )
            return null;

        return items.get( position );
    }

    public void next() {
        if ( size() == 0 )
            return;

        // From -1 this moves to 0; with size 3 and position 2 it wraps to 0.
        position = ( position + 1 ) % size();
    }

    public void previous() {
        if ( size() == 0 )
            return;

        // From -1 or 0 the position wraps to the last index.
        position--;

        if ( position < 0 ) {
            position = size() - 1;
        }
    }

    public void reset() {
        this.position = -1;
    }

    public void shuffle( List<T> items, int currentIndex ) {
        List<T> randomizable = new ArrayList<>( items );
        this.items.clear();
        // Seeded from the clock, so each call yields a new order.
        Random random = new Random( System.currentTimeMillis() );

        // An index of -1 or past the end leaves no current item and shuffles every entry.
        if ( currentIndex == -1 || currentIndex >= randomizable.size() ) {
            this.position = -1;
        } else {
            this.items.add( randomizable.remove( currentIndex ) );
            this.position = 0;
        }

        while ( randomizable.size() != 0 ) {
            int pos = random.nextInt( randomizable.size() );
            this.items.add( randomizable.remove( pos ) );
        }
    }

    public int size() {
        return items.size();
    }
}
