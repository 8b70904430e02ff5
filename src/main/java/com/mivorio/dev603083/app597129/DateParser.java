package com.mivorio.dev603083.app597129;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds and tags: RFC 822 ("Tue, 02 Jun 2015 10:00:00 GMT"), ISO 8601
 * ("2015-06-02T10:00:00Z", "2015-06-02") and a bare year ("2015").
 */
final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy" };

    private DateParser() {
    }

    /**
     * The date, or null when no pattern reads the whole text.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // "Z" and "+02:00" become the RFC 822 zones "+0000" and "+0200".
        String s = text.trim().replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PATTERNS) {
            // Locale.US so English day and month names parse whatever the device language is.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient, so an out-of-range field such as day 32 fails instead of rolling into
            // the next month.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The whole text must be read: "yyyy" reads "2015" out of "2015-06-02" but stops at
            // index 4, so it is rejected.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
