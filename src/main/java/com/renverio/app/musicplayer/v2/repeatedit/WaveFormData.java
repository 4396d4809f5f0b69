/*
 * Holds one amplitude value per 10,000 µs index, plus an averaged copy for coarser zoom levels,
 * and finds loud sections separated by long quiet stretches. setSamples must come before setZoom,
 * which rebuilds the averaged list from the raw array. getSample and getScaledCount read the view
 * for the current zoom level, while getRawSample and findRanges always use full resolution.
 * Sections are returned as microsecond ranges at 10,000 µs per index.
 */
package com.renverio.app.musicplayer.v2.repeatedit;

import java.util.ArrayList;
import java.util.List;

public class WaveFormData {
    private ZoomLevel zoom = ZoomLevel._1X;
    private List<Float> scaledSamples = new ArrayList<Float>();

    private float[] samples = null;

    // 무음 구간의 1/4 지점을 끝으로 구간을 추가하고, 3/4 지점을 다음 시작으로 반환
    private int splitRange(List<SectionRange> sectionList, int start, WaveFormData data, int quietStart, int quietEnd) {
        // Example: quietStart 100 and quietEnd 200 give end 125 and nextStart 175. When data is
        // given, start is pushed forward and end pulled back past samples below 50, so the section
        // tightly brackets audible content; sections of 10 indices or fewer are dropped.
        int length = quietEnd - quietStart;
        int nextStart = length * 3 / 4 + quietStart;
        int end = quietStart + length / 4;
        if (data != null) {
            while (data.getRawSample(start) < 50.0f && start <= end) {
                start++;
            }
            while (data.getRawSample(end) < 50.0f && end >= start) {
                end--;
            }
        }

        if (end - start > 10) {
            sectionList.add(new SectionRange(start * 10000L, end * 10000L));
        }

        return nextStart;
    }

    public int timeToIndex(long timeUs) {
        return zoom.toIndex(timeUs);
    }

    public long indexToTime(int index) {
        return zoom.toTime(index);
    }

    /**
     * Searches the whole array with a fixed threshold of 1000.
     */
    public List<SectionRange> findLoudRanges() {
        return findRanges(0, getSampleCount() - 1, 1000f);
    }

    // 범위 검색
    public List<SectionRange> findRanges(int from, int to, float threshold) {
        // A run of more than 50 samples below the threshold counts as long quiet. temp marks the
        // first quiet index of the current run. When loudness returns after a long quiet,
        // splitRange closes the current section inside the gap and gives the next section's start.
        // Example: threshold 1000, quiet 300 to 399, loud at 400: count reaches 100, so at i = 400
        // the section ends near 325 and the next one starts at 375.
        List<SectionRange> sectionList = new ArrayList<SectionRange>();

        int start = from;
        int temp = from;
        boolean longQuiet = false;
        int count = 0;
        boolean firstLoud = true;

        for (int i = from; i < to+1; i++) {
            float sample = getRawSample(i);
            if (sample < threshold) {
                if (firstLoud) {
                    temp = i;
                }

                count++;

                if(count > 50){
                    longQuiet = true;
                }
                firstLoud = false;
            } else {
                if(longQuiet) {
                    start = splitRange(sectionList, start, this, temp, i);
                }

                longQuiet = false;
                count = 0;
                firstLoud = true;
            }
        }

        // If the data ends in a long quiet run, the last section is cut inside it without
        // trimming; otherwise the tail from start to to is kept if it spans more than 10 indices.
        if(longQuiet) {
            splitRange(sectionList, start, null, temp, to);
        } else if (to - start > 10) {
            sectionList.add(new SectionRange(start * 10000L, to * 10000L));
        }

        // When nothing qualifies, the whole searched range is returned as one section, so callers
        // always get at least one range.
        if(sectionList.isEmpty()){
            sectionList.add(new SectionRange(from*10000L,to*10000L));
        }

        return sectionList;
    }

    public float getSample(int index) {
        if (zoom == ZoomLevel._1X)
            return samples[index];
        return scaledSamples.get(index);
    }

    public float getRawSample(int index) {
        return samples[index];
    }

    public int getSampleCount() {
        return samples.length;
    }

    public void setDurationUs(long durationUs) {

    }

    public void setSamples(float[] samples) {
        this.samples = samples;
    }

    /**
     * Each change rebuilds scaledSamples from the raw array, so samples must already be set.
     */
    public void setZoom(ZoomLevel level) {
        this.zoom = level;
        this.scaledSamples = level.downsample(samples);
    }

    public int getScaledCount() {
        if (zoom == ZoomLevel._1X)
            return samples.length;
        return scaledSamples.size();
    }

    /**
     * step is how many raw samples are averaged into one point, unitUs is the microseconds per
     * index at that level, and s identifies the level in zoomIn and zoomOut.
     */
    public enum ZoomLevel {
        _1X(1f, 1, 10000),
        _2D(0.5f, 2, 20000),
        _5D(0.2f, 5, 50000),
        _10D(0.1f, 10, 100000);

        private float s;
        private int step;
        private long unitUs;
        ZoomLevel(float s, int step, long unitUs) {
            this.s = s;
            this.step = step;
            this.unitUs = unitUs;
        }

        /**
         * Truncating division: 25,000 µs at _2D (20,000 µs per index) maps to index 1.
         */
        public int toIndex(long timeUs) {
            return (int) (timeUs/unitUs);
        }

        public long toTime(int index) {
            return index * unitUs;
        }

        /**
         * A group is added only when the sample after it arrives. Example: 7 samples at step 2
         * give 3 averages, from pairs 0–1, 2–3 and 4–5.
         */
        public List<Float> downsample(float[] sample) {
            List<Float> scaled = new ArrayList<Float>();

            int stepCount = step;
            int stepSum = 0;
            float sum = 0;
            for (float s : sample) {
                if (stepSum == stepCount) {
                    scaled.add(sum / stepCount);
                    sum = 0;
                    stepSum = 0;
                }

                sum += s;
                stepSum++;
            }

            return scaled;
        }

        /**
         * Steps one level finer (_10D to _5D to _2D to _1X) and returns null at _1X. The float
         * comparisons match because s holds exactly these constants.
         */
        public ZoomLevel zoomIn() {
            if (s == 1) {
                return null;
            } else if(s == 0.5f) {
                return _1X;
            } else if(s == 0.2f) {
                return _2D;
            } else if(s == 0.1f) {
                return _5D;
            }

            return null;
        }

        /**
         * Steps one level coarser (_1X to _2D to _5D to _10D) and returns null at _10D.
         */
        public ZoomLevel zoomOut() {
            if (s == 1) {
                return _2D;
            } else if(s == 0.5f) {
                return _5D;
            } else if(s == 0.2f) {
                return _10D;
            } else if(s > 0.1f) {
                return null;
            }

            return null;
        }
    }

    /**
     * Returns false and leaves the state unchanged at the finest level; otherwise setZoom rebuilds
     * the averaged list.
     */
    public boolean zoomIn() {
        ZoomLevel level = zoom.zoomIn();
        if(level != null) {
            this.zoom = level;
            setZoom(zoom);
            return true;
        }

        return false;
    }

    public boolean zoomOut() {
        ZoomLevel level = zoom.zoomOut();
        if(level != null) {
            this.zoom = level;
            setZoom(zoom);
            return true;
        }

        return false;
    }

}
