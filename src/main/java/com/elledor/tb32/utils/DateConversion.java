package com.elledor.tb32.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static class for converting dates to and from ISO date-strings
 */
public final class DateConversion {

    /**
     * The Z pattern letter writes and reads the zone offset as +0100, with no colon. Formatting
     * uses the device's default time zone and locale.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Converts a Date object into a String, with the ISO datestring format
     *
     * @param date The Date object to be converted
     * @return The ISO date-string, as a String object
     */
    public static synchronized String convertToIsoTimeString(Date date) {
        return ISO_DATE_FORMAT.format(date);
    }

    /**
     * Converts a String object representing a date in ISO date-string format,
     * into a Date object
     *
     * @param iso The date-string to be converted
     * @return The ISO date represented by the date-string
     * @throws ParseException if the date-string cannot be parsed
     */
    public static synchronized Date convertFromIsoTimeString(String iso) throws ParseException {
        // Parsing requires the same offset form; an offset containing a colon throws
        // ParseException.
        return ISO_DATE_FORMAT.parse(iso);
    }
}
