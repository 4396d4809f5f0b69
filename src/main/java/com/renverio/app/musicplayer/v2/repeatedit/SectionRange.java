package com.renverio.app.musicplayer.v2.repeatedit;

/**
 * A loud section of a track, start and end in microseconds.
 */
public class SectionRange {
    private final long startUs;
    private final long endUs;

    public SectionRange(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }

    public long getStartUs() {
        return startUs;
    }

    public long getEndUs() {
        return endUs;
    }
}
