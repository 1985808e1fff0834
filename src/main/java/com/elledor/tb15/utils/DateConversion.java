package com.elledor.tb15.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateConversion
{
	/**
	 * Formats and parses in the device's default time zone; Z writes the offset as four digits,
	 * for example +0100.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Returns an ISO-8601 like text representation of the supplied Date, including the hours and minutes offset.
	 * @return The Date as an ISO representation
	 */
	public static synchronized String convertToIsoTimeString(Date _date)
	{
		return ISO_DATE_FORMAT.format(_date);
	}

	public static synchronized Date convertFromIsoTimeString(String _timeIso8601) throws ParseException
	{
		return ISO_DATE_FORMAT.parse(_timeIso8601);
	}
}
