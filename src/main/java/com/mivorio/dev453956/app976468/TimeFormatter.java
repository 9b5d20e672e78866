/*
 * Turns durations and byte counts into display text. Clock texts go through formatSeconds with
 * fixed US digits. Progress texts fill a caller-supplied format with sizes from Android's
 * Formatter. toProgressUnits scales bytes so a ProgressBar's max and progress use the same unit.
 */
package com.mivorio.dev453956.app976468;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Clock texts ("m:ss", "h:mm:ss") and download progress texts for the screens. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(long millis) {
        // Integer division drops the remainder, e.g. 59999 ms is 59 seconds, shown as "0:59".
        return formatSeconds(millis / 1000);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatSeconds(long seconds) {
        long hours = seconds / 3600;
        // For example, 3725 s gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, so "1:02:05". Below
        // an hour minutes are unpadded, so 605 s gives "10:05".
        long minutes = seconds / 60 % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills a "x of y" format with both byte counts as file sizes. */
    public static String formatDownloadProgress(Context ctx, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(ctx, bytes), Formatter.formatFileSize(ctx, totalBytes));
    }

    /** Fills a "x" format with the byte count as a file size, for an unknown total. */
    public static String formatBytes(Context ctx, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(ctx, bytes));
    }

    /** Bytes in the units of the download ProgressBar: kilobytes, so max and progress share units. */
    public static int toProgressUnits(long bytes) {
        // Truncates to whole KiB, e.g. 1500 bytes gives 1. The int cast wraps for sizes past about
        // 2 TiB.
        return (int) (bytes / 1024);
    }
}
