package com.mivorio.dev653868.app1073537;

/**
 * Playback times as the player shows them.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; a negative time shows as 0:00. */
    public static String format(int millis) {
        // Truncates to whole seconds, so 59999 ms shows "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        // 3725000 ms gives 1:02:05. The US locale keeps ASCII digits.
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, secs);
    }
}
