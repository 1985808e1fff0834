/*
 * Converts Dates to and from ISO 8601 strings through one shared formatter.
 */
package com.elledor.tb93.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Дата конвертация
 */
public final class DateConversion {

    /**
     * Not thread-safe, hence the synchronized methods; it formats in the JVM default zone, with Z
     * giving offsets like +0300.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Преобразовать в строку стандарта ISO 8601
     */
    public static synchronized String convertToIsoTimeString(Date date) {
        return ISO_DATE_FORMAT.format(date);
    }

    /**
     * Преобразовать из строки стандарта ISO 8601
     */
    public static synchronized Date convertFromIsoTimeString(String isoTimeString) throws ParseException {
        // Any text after the offset is ignored rather than rejected.
        return ISO_DATE_FORMAT.parse(isoTimeString);
    }
}
