package com.elledor.tb83.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @file DateConversion.java
 * Класс, содержащий методы преобразования даты и времени в строку и обратно.
 */
public final class DateConversion {

    // Стандартное форматирование времени ISO 8601
    private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Конвертирует дату в строку текущим ISO-стандартом.
     *
     * @param aDate Исходная дата для преобразования.
     * @return Строка времени в формате, принятом в текущем ISO-стандарте.
     */
    public static String convertToIsoTimeString(Date aDate) {
        // The Z pattern writes the offset as a sign and four digits, such as +0100, with no colon,
        // in the default time zone.
        synchronized (ISO_DATE_FORMAT) {
            return ISO_DATE_FORMAT.format(aDate);
        }
    }

    /**
     * Получение даты из строки формата ISO.
     *
     * @param aISOTimeStr Cтрока времени в формате, принятом в текущем ISO-стандарте.
     * @return Дата.
     * @throws java.text.ParseException
     */
    public static Date convertFromIsoTimeString(String aISOTimeStr) throws ParseException {
        // Text that does not fit the pattern from its start throws ParseException.
        synchronized (ISO_DATE_FORMAT) {
            return ISO_DATE_FORMAT.parse(aISOTimeStr);
        }
    }

}
