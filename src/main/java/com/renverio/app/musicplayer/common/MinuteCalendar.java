/*
 * Returns a Calendar set to now plus the given minutes. Negative values go back, and hours and
 * days roll over as needed.
 */
package com.renverio.app.musicplayer.common;

import java.util.Calendar;

public class MinuteCalendar {

    public static Calendar plusMinutes(int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes);
        return cal;
    }

}
