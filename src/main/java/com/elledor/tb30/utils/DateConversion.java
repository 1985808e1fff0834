/*
 * Converts Dates to and from text in the pattern yyyy-MM-dd'T'HH:mm:ssZ through one shared
 * formatter.
 */
package com.elledor.tb30.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateConversion {

    /**
     * SimpleDateFormat is not thread-safe, so both methods synchronize before using this shared
     * instance; Z writes offsets like +0100.
     */
    private final static SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static synchronized String convertToIsoTimeString(Date time) {
        return ISO_DATE_FORMAT.format(time);
    }

    public static synchronized Date convertFromIsoTimeString(String isoTime) throws ParseException {
        return ISO_DATE_FORMAT.parse(isoTime);
    }

}
