/*
 * Turns durations and byte counts into display strings; the clock formats always use Locale.US
 * digits.
 */
package com.ixlerel.dev5495.app86627;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss" or "h:mm:ss"; a negative value gives "0:00".
     */
    public static String formatMillis(int millis) {
        // Integer division truncates, so 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // 3725 seconds give h=1, m=2, s=5 and so "1:02:05"; 125 seconds give h=0 and so "2:05".
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * Fills format with the two sizes as short file sizes ("1.2 MB").
     */
    public static String formatBytes(Context context, long bytes, long totalBytes, String format) {
        // format needs two %s slots, filled with the done size and then the total size.
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Kilobytes, so byte counts fit a ProgressBar's int range.
     */
    public static int toProgressUnits(long bytes) {
        // Division truncates, so 1023 bytes give 0; the int holds up to 2^31-1 KiB, about 2 TiB.
        return (int) (bytes / 1024);
    }
}
