package com.elledor.tb119.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class to deal with conversion from Date objects to String and vice versa
 */
public final class DateConversion {

    /**
     * Z writes the zone offset without a colon, e.g. +0100, so strings passed to the parser need
     * that form as well.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Converts a date to an ISO8601 string
     */
    public static synchronized String convertToIsoTimeString(Date date) {
        return ISO_DATE_FORMAT.format(date);
    }

    /**
     * Converts a date from an ISO8601 string
     */
    public static synchronized Date convertFromIsoTimeString(String isostring)
            throws ParseException {

        return ISO_DATE_FORMAT.parse(isostring);
    }
}
