/*
 * Converts between Date and ISO-8601 style text with a numeric offset such as "+0100". Both
 * directions share one formatter, and access to it is serialized.
 */
package com.elledor.tb118.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public final class DateConversion {
	
	/**
	 * SimpleDateFormat keeps mutable parse state, so every use of this shared instance is done
	 * inside synchronized on it.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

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
