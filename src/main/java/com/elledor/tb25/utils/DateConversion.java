/*
 * Formats and parses timestamps through one shared formatter whose pattern is date, a literal T,
 * 24-hour time and a numeric zone offset such as +0100.
 */
package com.elledor.tb25.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateConversion {
    /**
     * SimpleDateFormat keeps mutable state, so both static methods are synchronized on the class
     * to keep callers from using it at the same time.
     */
    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    // Converts a date into a string
    public static synchronized String convertToIsoTimeString(Date date) {
        return ISO_DATE_FORMAT.format(date);
    }

    // 将字符串（ISO格式）转换为时间
    public static synchronized Date convertFromIsoTimeString(String iso) throws ParseException {
        return ISO_DATE_FORMAT.parse(iso);
    }
}
