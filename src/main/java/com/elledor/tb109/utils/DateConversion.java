/*
 * Formats and parses dates with one shared ISO-8601 style pattern. Both methods lock the same
 * formatter.
 */
package com.elledor.tb109.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateConversion {

	/**
	 * SimpleDateFormat is not thread-safe, so both methods synchronize on it. Z writes offsets
	 * such as +0100.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT =
	        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	public static String convertToIsoTimeString(Date date) {
		synchronized (ISO_DATE_FORMAT) {
			return ISO_DATE_FORMAT.format(date);
		}
	}

	public static Date convertFromIsoTimeString(String iso) throws ParseException {
		synchronized (ISO_DATE_FORMAT) {
			return ISO_DATE_FORMAT.parse(iso);
		}
	}
}
