package com.mivorio.dev603083.app597129;

import android.content.Context;
import android.text.format.Formatter;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 83000 as "1:23" and 3723000 as "62:03".
     */
    static String format(int ms) {
        // Integer division drops leftover milliseconds: 83999 also gives "1:23".
        return formatSeconds(ms / 1000);
    }

    static String formatSeconds(int seconds) {
        // Minutes never wrap into hours; seconds are always two digits.
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }

    /**
     * Fills a format of two arguments with the byte counts as sizes, for example "1.5 MB".
     */
    static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Bytes in the int units of a progress bar (kilobytes).
     */
    static int toProgressUnits(long bytes) {
        // Truncates, so 1023 bytes is 0 units. An int holds up to about 2 TB of kilobytes.
        return (int) (bytes / 1024);
    }
}
