package com.elledor.tb44.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class that provides utility functions for converting dates and strings.
 */
public final class DateConversion {

    /**
     * The Z pattern letter writes and expects a numeric offset such as +0100, so input with a
     * colon in the offset or a literal Z suffix does not parse.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Converts a Date Object into a ISO Time String.
     * @param date The Date Object to be converted.
     * @return The ISO Time String.
     */
    public static synchronized String convertToIsoTimeString(Date date) {
        return ISO_DATE_FORMAT.format(date);
    }

    /**
     * Converts a ISO Time String to a Date Object.
     * @param isoTimeString The String to be converted.
     * @return The Date Object.
     * @throws ParseException
     */
    public static synchronized Date convertFromIsoTimeString(String isoTimeString) throws ParseException {
        // A ParseException is rethrown unchanged, so callers must handle malformed input
        // themselves.
        try {
            return ISO_DATE_FORMAT.parse(isoTimeString);
        } catch (ParseException e) {
            throw e;
        }
    }
}
