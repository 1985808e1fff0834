/*
 * Converts Dates to and from the pattern yyyy-MM-dd'T'HH:mm:ssZ through one shared
 * SimpleDateFormat, so both methods are synchronized because that formatter keeps mutable state.
 */
package com.elledor.tb16.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateConversion {

    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static synchronized String convertToIsoTimeString(Date date) {
        return ISO_DATE_FORMAT.format(date);
    }

    public static synchronized Date convertFromIsoTimeString(String iso) throws ParseException {
        return ISO_DATE_FORMAT.parse(iso);
    }
    
}
