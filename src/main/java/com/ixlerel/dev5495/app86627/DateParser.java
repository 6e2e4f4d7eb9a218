/*
 * Turns feed date text into a Date by trying fixed patterns in order and returning the first one
 * that parses.
 */
package com.ixlerel.dev5495.app86627;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateParser {
    /**
     * Most specific first: RFC 822 (feed pubDate, with or without the day name), ISO 8601, a date,
     * a year.
     */
    private static final String[] PATTERNS = {"EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd", "yyyy"};

    private DateParser() {
    }

    /**
     * Returns null for null or text in none of the patterns.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                // DateFormat.parse accepts a leading match and ignores the rest, so a full date
                // would pass as "yyyy" by its year alone; that is why the order matters. A new
                // format on each try avoids sharing a SimpleDateFormat, which is not thread-safe.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
