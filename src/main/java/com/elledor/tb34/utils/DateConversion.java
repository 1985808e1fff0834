/*
 * Formats a Date as text in the pattern below and parses such text back into a Date, with both
 * methods using the one shared SimpleDateFormat.
 */
package com.elledor.tb34.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class for converting date and time values to/from Strings.
 *
 */
@SuppressLint("SimpleDateFormat")
public final class DateConversion {

	/**
	 * The Z letter writes and reads the zone as a numeric offset without a colon, such as +0100.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");

	public static String convertToIsoTimeString(Date date) {

		return ISO_DATE_FORMAT.format(date);
	}

	public static Date convertFromIsoTimeString(String iso) throws ParseException {

		return ISO_DATE_FORMAT.parse(iso);
	}

}
