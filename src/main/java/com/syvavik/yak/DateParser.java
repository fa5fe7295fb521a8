/*
 * Converts between Date and text in one fixed pattern, always read and written in UTC, building a
 * fresh SimpleDateFormat on each call.
 */
package com.syvavik.yak;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateParser {

    public static final TimeZone utc = TimeZone.getTimeZone("UTC");

    public static final String dateFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";

    /**
     * A null date gives null; otherwise the offset is written as +0000 because of the UTC zone.
     */
    public static String dateToString(Date date) {
        String dateAsString = null;
        if (date != null) {
            DateFormat outputFormat = new SimpleDateFormat(dateFormat);
            outputFormat.setTimeZone(utc);
            dateAsString = outputFormat.format(date);
        }
        return dateAsString;
    }

    /**
     * Null or unparseable input returns null, since both exceptions are swallowed.
     */
    public static Date stringToDate(String dateAsString) {
        Date date = null;
        try {
            DateFormat outputFormat = new SimpleDateFormat(dateFormat);
            outputFormat.setTimeZone(utc);
            date = outputFormat.parse(dateAsString);
        } catch (ParseException | NullPointerException e) {
        }
        return date;
    }

}
