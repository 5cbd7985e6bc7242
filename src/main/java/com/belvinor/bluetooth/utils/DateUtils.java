/*
 * Converts Unix times in seconds to calendar fields and parses date text back to seconds, using a
 * new Calendar or formatter on each call, so results follow the device's time zone at the moment
 * of the call.
 */
package com.belvinor.bluetooth.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date fields of, and parsing into, Unix times in seconds, in the default time zone.
 */
public class DateUtils {

    public static int getYear(long time) {
        return calendarAt(time).get(Calendar.YEAR);
    }

    public static int getMonth(long time) {
        // Calendar counts months from 0, so adding 1 gives 1-12.
        return calendarAt(time).get(Calendar.MONTH) + 1;
    }

    public static int getDay(long time) {
        return calendarAt(time).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" to seconds; unparseable text gives 0.
     */
    public static long parseTimestamp(String text) {
        try {
            // A new SimpleDateFormat per call, since instances aren't thread-safe; milliseconds
            // are divided by 1000, and parse accepts trailing text after the date.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    private static Calendar calendarAt(long time) {
        Calendar calendar = Calendar.getInstance();
        // The time is in seconds, so it is multiplied by 1000 to get the milliseconds that
        // Calendar takes.
        calendar.setTimeInMillis(time * 1000);
        return calendar;
    }
}
