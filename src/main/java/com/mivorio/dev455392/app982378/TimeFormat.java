/*
 * Formats a millisecond count as a clock time.
 */
package com.mivorio.dev455392.app982378;

import java.util.Locale;

public class TimeFormat {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on. 0 gives "0:00".
     */
    public static String format(int millis) {
        final int seconds = millis / 1000;
        // 3,725,000 ms is 3725 s, which gives "1:02:05"; 59,999 ms truncates to 59 s, which gives
        // "0:59".
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
