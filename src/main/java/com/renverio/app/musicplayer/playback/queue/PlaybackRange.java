/*
 * Holds an origin range and an edited range, with -1 meaning unset. Setting an origin bound also
 * resets the matching edited bound, while setStart and setEnd move only the edited bound.
 * isChanged and needsSplit compare the two ranges, and reset copies the origin back.
 */
package com.renverio.app.musicplayer.playback.queue;

public class PlaybackRange {
    private long originStart = -1, originEnd = -1;
    private long            start       = -1, end = -1;

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getOriginStart() {
        return originStart;
    }

    public long getOriginEnd() {
        return originEnd;
    }

    // True when the edited range cuts more than 500000 off either end of the original range
    public boolean needsSplit() {
        // Example: origin 0..10000000 edited to 600000..10000000 cuts 600000 from the start, which
        // exceeds 500000, so the result is true.
        return originStart < start && Math.abs( originStart - start ) > 500000L ||
                originEnd > end && Math.abs( originEnd - end ) > 500000L;
    }

    public boolean isChanged() {
        // Any difference counts, even one unit, so this reacts to edits that needsSplit ignores.
        return !( originStart == start && originEnd == end );
    }

    public void reset() {
        this.start = originStart;
        this.end = originEnd;
    }

    public void setStart( long start ) {
        this.start = start;
    }

    public void setEnd( long end ) {
        this.end = end;
    }

    public void setOriginStart( long originStart ) {
        this.originStart = originStart;
        this.start = originStart;
    }

    public void setOriginRange( long start, long end ) {
        setOriginStart( start );
        setOriginEnd( end );
    }

    public void setOriginEnd( long originEnd ) {
        this.originEnd = originEnd;
        this.end = originEnd;
    }
}
