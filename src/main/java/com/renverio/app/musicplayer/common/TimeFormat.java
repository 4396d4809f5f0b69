package com.renverio.app.musicplayer.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {

    /**
     * getCount() - getSnapshot() gives the increments since the last takeSnapshot(); the snapshot
     * starts at 0.
     */
    public static class CounterSnapshot {
        private int snapshot;
        private int count;

        public CounterSnapshot(int count) {
            this.count = count;
        }

        public int getSnapshot() {
            return snapshot;
        }

        public int getCount() {
            return count;
        }

        public void increment() {
            count++;
        }

        public void takeSnapshot() {
            snapshot = count;
        }
    }


    /**
     * Formats the specified time as mm:ss
     *
     * @param micros the time in microseconds
     */
    public static String formatMinutesSeconds(long micros) {
        // Sub-second parts are truncated. Minutes are not capped at 59, so 3,700 s formats as
        // "61:40".
        int totalSeconds = (int) (micros / 1000000L);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Formats the specified time in microseconds as minutes, seconds and hundredths of a second.
     */
    public static String formatHoursMinutesSeconds(long micros){
        // -1 is treated as "no time" and shows as zeros.
        if(micros == -1){
            return "00:00:00";
        }
        // Example: 61,230,000 µs gives "01:01:23", which is 1 min, 1 s and 23 hundredths.
        int minutes = (int) (micros / 60000000L);
        int seconds = (int) ((micros / 1000000L) % 60);
        int hundredths = (int) ((micros / 10000L) % 100);
        return String.format(Locale.US, "%02d:%02d:%02d", minutes, seconds, hundredths);
    }

    /**
     * Subtracts {@code seconds} seconds from {@code start} microseconds, but
     * it won't allow the result to be less than zero
     *
     * @param start   the start number of microseconds
     * @param seconds how many seconds to subtract
     * @return the result of { start - (seconds * 1000000) }, or zero if this
     * result is a negative number
     */
    public static long subtractClamped(long start, long seconds) {
        // Example: 4,000,000 µs minus 10 s is -6,000,000, which is clamped to 0.
        long result = start - seconds * 1000000;
        if (result < 0) result = 0;
        return result;
    }

    public static String formatDateTime(long datetime) {
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdformat.format(new Date(datetime));
    }

}
