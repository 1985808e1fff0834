/*
 * Formats and parses java.util.Date values in one fixed ISO-style pattern with a numeric zone
 * offset.
 */
package com.elledor.tb50.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateConversion {

    /**
     * SimpleDateFormat is not thread-safe, so both static methods are synchronized to share this
     * single instance.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static synchronized String convertToIsoTimeString(Date day) {
        return ISO_DATE_FORMAT.format(day);
    }

    public static synchronized Date convertFromIsoTimeString(String isoString) throws ParseException {
        return ISO_DATE_FORMAT.parse(isoString);
    }
}
