package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import java.util.Locale;

/**
 * Formats playback times for display.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Formats a time as "m:ss" under an hour and "h:mm:ss" from an hour on, for example 65000
     * as "1:05" and 3723000 as "1:02:03".
     */
    public static String formatMillis(int millis) {
        // Integer division drops the part under a second: 65999 shows as "1:05". Hours have no
        // upper bound: 90000000 shows as "25:00:00".
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
