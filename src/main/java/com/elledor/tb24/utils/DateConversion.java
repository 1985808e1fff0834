/*
 * Formats Dates to text and parses text back to Dates in one pattern that ends in a numeric zone
 * offset, sharing a single SimpleDateFormat that the synchronized static methods use one call at a
 * time.
 */
package com.elledor.tb24.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateConversion {

    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ");

    public static synchronized String convertToIsoTimeString(final Date date) {
        return ISO_DATE_FORMAT.format(date);
    }

    public static synchronized Date convertFromIsoTimeString(final String iso)
            throws ParseException {
        return ISO_DATE_FORMAT.parse(iso);
    }
}
