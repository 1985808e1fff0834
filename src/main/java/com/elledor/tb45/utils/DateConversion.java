package com.elledor.tb45.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A class that simplifies dealing with converting dates to suitable string
 * formats and back
 */
public final class DateConversion {
    /**
     * Z writes the zone as a numeric offset such as +0200, so each string carries its own offset
     * and parses back to the same instant.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Converts a date to a string in the ISO format yyyy-MM-dd'T'HH:mm:ssZ
     *
     * In order to convert a date to a suitable string -- for example to store
     * it in a database or store it in a bundle so that the current activity can
     * later be restored to exactly the same state -- a sortable ISO format is
     * needed. This methods simply converts a date into such.
     *
     * @param date date
     * @return date represented as string
     */
    public static String convertToIsoTimeString(Date date) {
        // Only whole seconds are written, so milliseconds are lost on a round trip through
        // convertFromIsoTimeString.
        synchronized (ISO_DATE_FORMAT) {
            return ISO_DATE_FORMAT.format(date);
        }
    }

    /**
     * Converts a string in the ISO format yyyy-MM-dd'T'HH:mm:ssZ to a date
     *
     * Can be used to convert the string with the static method
     * convertToIsoTimeString() in this utils class to a date object.
     *
     * @param iso date represented as string
     * @return date
     */
    public static Date convertFromIsoTimeString(String iso) throws ParseException {
        // Throws ParseException when the start of the string does not match the pattern.
        synchronized (ISO_DATE_FORMAT) {
            return ISO_DATE_FORMAT.parse(iso);
        }
    }
}
