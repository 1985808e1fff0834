/*
 * Converts dates to and from ISO-like text with a numeric zone offset (such as +0100), with both
 * methods sharing one formatter.
 */
package com.elledor.tb56.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateConversion {
	/**
	 * SimpleDateFormat keeps mutable state, so both synchronized methods take the class lock
	 * before using this shared instance.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");

	public static synchronized String convertToIsoTimeString(Date date) {
		return ISO_DATE_FORMAT.format(date);
	}

	public static synchronized Date convertFromIsoTimeString(String iso)
			throws ParseException {
		return ISO_DATE_FORMAT.parse(iso);
	}
}
