/*
 * Converts dates to and from one ISO-style text pattern with a numeric zone offset, with both
 * methods sharing one formatter.
 */
package com.elledor.tb35.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateConversion {

	/**
	 * SimpleDateFormat is not thread-safe, so both static methods are synchronized on the class to
	 * serialize access to this shared instance.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); 
	

    public static synchronized String convertToIsoTimeString(final Date date) { 		
        return ISO_DATE_FORMAT.format(date); 		
    } 

    public static synchronized Date convertFromIsoTimeString(final String iso) throws ParseException { 		
        return ISO_DATE_FORMAT.parse(iso); 		
    } 
}
