/*
 * Turns feed date text into a Date by stripping a leading weekday and trying each pattern in order
 * until one consumes the whole string.
 */
package com.mivorio.dev453956.app976468;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads episode dates: RFC 822 feed pubDate first (the weekday, if any, is skipped unread, as
 * feeds often give one that does not match; seconds are optional; the year has two or four
 * digits), then ISO 8601 forms, then a bare year.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            // "yy" reads two digits as a year from 80 years ago to 20 years ahead, four digits as they are.
            "dd MMM yy HH:mm:ss Z",
            "dd MMM yy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    /** The date the whole text gives, or null when it is null or in none of the known forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // For example "Tue, 05 Mar 2019 10:00 +0000" becomes "05 Mar 2019 10:00 +0000", which the
        // second pattern reads, the first failing where it expects seconds.
        String trimmed = text.trim().replaceFirst("^[A-Za-z]{3},\\s*", "");
        for (String pattern : PATTERNS) {
            // A new formatter per pattern and call lets any thread call parse, since
            // SimpleDateFormat is not thread-safe; Locale.US makes English month names read on
            // every device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
