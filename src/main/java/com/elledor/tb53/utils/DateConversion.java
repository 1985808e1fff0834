package com.elledor.tb53.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class contains methods for converting Date objects to their ISO and back
 *
 */
public final class DateConversion {

    /**
     * Pattern with a numeric zone offset without a colon, in the default time zone, e.g.
     * "2013-05-04T14:30:00+0200".
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Convert a Date object to an ISO time string
     *
     * @param date
     * @return string
     */
    public static String convertToIsoTimeString(Date date) {
        synchronized (ISO_DATE_FORMAT) {
            return ISO_DATE_FORMAT.format(date);
        }
    }

    /**
     * Convert back from the isotime-string created above to a date
     *
     * @param iso
     * @return the parsed Date
     */
    public static Date convertFromIsoTimeString(String iso) throws ParseException {
        // Input must follow the same pattern as the formatter. A string that cannot be parsed from
        // its start throws ParseException.
        synchronized (ISO_DATE_FORMAT) {
            return ISO_DATE_FORMAT.parse(iso);
        }

    }
}
