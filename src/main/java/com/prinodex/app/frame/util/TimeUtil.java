package com.prinodex.app.frame.util;

import java.util.Locale;

/**
 * Time formatting for the download list.
 */
public class TimeUtil {

    /**
     * Formats a number of seconds as HH:mm:ss, e.g. 3725 gives "01:02:05". Hours are not wrapped
     * at 24, and negative values count as 0.
     */
    public static String seconds2HH_mm_ss(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
    }
}
