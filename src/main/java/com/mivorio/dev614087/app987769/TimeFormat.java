/*
 * Formats play positions with the US locale, so the digits are always ASCII whatever the device
 * language.
 */
package com.mivorio.dev614087.app987769;

import java.util.Locale;

/**
 * Track times as the player shows them.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on; 0 gives "0:00". */
    static String format(int millis) {
        // Truncates to whole seconds: 3,725,400 ms gives 3725 s, which is one hour, 2 minutes and
        // 5 seconds, so 1:02:05.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
