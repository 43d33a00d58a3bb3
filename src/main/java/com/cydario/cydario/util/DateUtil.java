package com.cydario.cydario.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times for JavaScript and the diagnostic log, all in one format, e.g.
 * "2026-01-31 14:05:09".
 */
public class DateUtil {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String timestampToDateStr(long timestamp) {
        return dateToDateStr(new Date(timestamp));
    }

    public static String dateToDateStr(Date date) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }
}
