/*
 * Converts between Date and text through one shared pattern with date, time and a numeric zone
 * offset.
 */
package com.elledor.tb121.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateConversion
{
	/**
	 * Both methods lock on the class because SimpleDateFormat is not thread-safe.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");

	public static synchronized String convertToIsoTimeString(Date date)
	{
		return ISO_DATE_FORMAT.format(date);
	}

	public static synchronized Date convertFromIsoTimeString(String iso) throws ParseException
	{
		return ISO_DATE_FORMAT.parse(iso);
	}
}
