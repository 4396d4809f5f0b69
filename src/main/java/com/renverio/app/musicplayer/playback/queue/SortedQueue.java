/*
 * Ordered list of Orderable entries with a current index, optionally handing the cursor to a
 * ShuffleOrder. Before each next or previous call, an out-of-order list is sorted, the current
 * entry is found again by identity, and an active shuffle is rebuilt with it first. index and the
 * shuffle position are separate cursors. getCurrent reads whichever one the shuffled flag selects,
 * and disableShuffle copies the shuffle cursor back into index.
 */
package com.renverio.app.musicplayer.playback.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortedQueue<T extends Orderable> {
    private final List<T>          items        = new ArrayList<>();
    /**
     * -1 means no current entry; while shuffled it is not advanced, and disableShuffle recomputes
     * it.
     */
    private       int              index        = -1;
    private       boolean          shuffled     = false;
    private final ShuffleOrder<T> shuffleOrder = new ShuffleOrder<>();

    private int indexOf( T item ) {
        int total = count();

        for ( int i = 0; i < total; i++ ) {
            // Matches by identity, so an equal but distinct object is not found.
            if ( items.get( i ) == item )
                return i;
        }

        return -1;
    }

    /**
     * Ties pass, and an empty list counts as sorted.
     */
    private boolean isSorted() {
        long previous = Long.MIN_VALUE;

        for ( T item : items ) {
            if ( previous > item.getOrder() )
                return false;
            previous = item.getOrder();
        }

        return true;
    }

    public T get( int index ) {
        return items.get( index );
    }

    public T getCurrent() {
        if ( shuffled ) {
            return shuffleOrder.getCurrent();
        }

        if ( index == -1 )
            return null;
        return items.get( index );
    }

    /**
     * While shuffled, the index is found by scanning for the shuffle's current entry.
     */
    public int getCurrentIndex() {
        if ( shuffled ) {
            T item = shuffleOrder.getCurrent();

            if ( item == null )
                return -1;

            int total = count();

            for ( int i = 0; i < total; i++ ) {
                if ( items.get( i ) == item )
                    return i;
            }

            return -1;
        }

        return index;
    }

    public List<T> getItems() {
        return items;
    }

    public boolean isShuffled() {
        return shuffled;
    }

    public void next() {
        if ( items.isEmpty() )
            return;

        if ( !isSorted() ) {
            sortByOrder();
        }

        if ( shuffled ) {
            shuffleOrder.next();
        } else {
            // From -1 this moves to 0; with 4 items and index 3 it wraps to 0.
            index = ( index + 1 ) % count();
        }
    }

    public void previous() {
        if ( items.isEmpty() )
            return;

        if ( !isSorted() ) {
            sortByOrder();
        }


        if ( shuffled ) {
            shuffleOrder.previous();
        } else {
            index--;
            if ( index < 0 ) {
                index = count() - 1;
            }
        }
    }

    public void clearCurrent() {
        if ( shuffled ) {
            shuffleOrder.reset();
        } else {
            index = -1;
        }
    }

    /**
     * The index must be -1 or inside the new list, since getCurrent reads it without a bounds
     * check.
     */
    public void setItems( List<T> items, int index ) {
        this.items.clear();
        this.items.addAll( items );
        this.index = index;

        if ( shuffled ) {
            shuffleOrder.shuffle( this.items, index );
        }
    }

    public void setCurrentIndex( int index ) {
        // Indexes at or past the end are ignored; negative values other than -1 are not checked.
        if ( index >= count() )
            return;

        this.index = index;

        if ( shuffled ) {
            shuffleOrder.shuffle( items, index );
        }
    }

    public void enableShuffle() {
        if ( !shuffled ) {
            shuffled = true;
            // An index of -1 leaves the shuffle with no current entry.
            shuffleOrder.shuffle( items, index );
        }
    }

    public void disableShuffle() {
        if ( shuffled ) {
            shuffled = false;
            // The index restarts at -1 and ends at the shuffle's current entry, or stays -1 if
            // there is none.
            index = -1;
            T current = shuffleOrder.getCurrent();
            int total = count();

            for ( int i = 0; i < total; i++ ) {
                if ( items.get( i ) == current ) {
                    index = i;
                }
            }
        }
    }

    public int count() {
        return items.size();
    }

    public void sortByOrder() {
        T current = getCurrent();

        // Collections.sort is stable, so entries with equal order keep their relative positions.
        Collections.sort( items, ( o1, o2 ) -> Long.compare( o1.getOrder(), o2.getOrder() ) );

        if ( current != null ) {
            index = indexOf( current );
        }

        if ( shuffled ) {
            // The shuffle is rebuilt around the relocated current entry, so the shuffled sequence
            // changes after every sort.
            shuffleOrder.shuffle( items, index );
        }
    }
}
