/*
 * Formats epoch times as a clock time or a short date in the default locale.
 */
package com.jalrenex.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats chat times. Values below 10^12 are epoch seconds (messages built on the device),
 * larger ones epoch milliseconds (messages from the server).
 */
public class DateTimeUtil {

    public static String getFormattedTime(long time) {
        return format("hh:mm a", time);
    }

    public static String getFormattedDateShortFormat(long time) {
        return format("dd MMM yyyy", time);
    }

    private static String format(String pattern, long time) {
        // Example: 1500000000 is below 10^12, so it is read as seconds and becomes 1500000000000
        // ms.
        long millis = time < 1000000000000L ? time * 1000L : time;
        // A new formatter per call avoids sharing one SimpleDateFormat across threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
