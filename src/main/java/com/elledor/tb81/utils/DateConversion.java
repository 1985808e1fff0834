/*
 * Converts between Date values and text in the "yyyy-MM-dd'T'HH:mm:ssZ" form, such as a +0100
 * offset without a colon.
 */
package com.elledor.tb81.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateConversion {
  /**
   * SimpleDateFormat is not thread-safe, so both methods lock this one shared instance before
   * using it.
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
