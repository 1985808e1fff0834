package com.elledor.tb116.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date conversion (to/from strings) using the ISO 8601 format with a numeric time zone offset.
 */
public final class DateConversion {
	
	// Note: SimpleDateFormat is not thread safe, all use of this shared instance is synchronized on it.
	private static final SimpleDateFormat ISO_DATE_FORMAT = 
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * Converts a Java date to an ISO date string.
	 * 
	 * @param date
	 *            The date we wish to convert, cannot be null.
	 */
	public static String convertToIsoTimeString(final Date date) {
		// Output uses the default time zone, and the offset is written as +hhmm with no colon, for
		// example +0200.
		synchronized (ISO_DATE_FORMAT) {
			return ISO_DATE_FORMAT.format(date);
		}
	}
	
	/**
	 * Converts an ISO date string to a Java date.
	 * 
	 * @param iso
	 *            The ISO date string we wish to convert, cannot be null.
	 * @throws ParseException
	 *             If the string does not comply with the format.
	 */
	public static Date convertFromIsoTimeString(final String iso) throws ParseException {
		// Parsing starts at the first character and may ignore trailing text. The offset in the
		// string, not the default zone, decides the instant.
		synchronized (ISO_DATE_FORMAT) {
			return ISO_DATE_FORMAT.parse(iso);
		}
	}
	
}
