package com.renrotec.dressuphome.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date format of LastChangedDate, shared with the server: ISO 8601 in UTC.
 */
public class DateFormatter {

    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatDate(Date date) {
        return format().format(date);
    }

    /** The date of the text; the earliest date when there is none or it can't be read. */
    public static Date fromString(String date) {
        if (date != null) {
            try {
                return format().parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return new Date(0);
    }
}
