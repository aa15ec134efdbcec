package nl.talvetec.apps;

/**
 * Formats playback times for the time displays.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on; a negative time reads
     * 0:00.
     */
    static String format(int milliseconds) {
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
