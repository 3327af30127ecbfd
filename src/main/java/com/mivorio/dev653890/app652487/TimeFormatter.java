/*
 * Turns a millisecond count into a player time string.
 */
package com.mivorio.dev653890.app652487;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // Negative values count as 0. 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown
        // as 1:02:05; 65000 ms gives 1:05.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
