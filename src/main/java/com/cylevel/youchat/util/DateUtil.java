/*
 * Compares dates by calendar day and converts elapsed time between two dates, using the device's
 * default time zone for day boundaries.
 */
package com.cylevel.youchat.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtil {
    /**
     * The static block below fixes this formatter to GMT, so the literal 'Z' suffix in the pattern
     * matches the zone it actually uses.
     */
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public static boolean isYesterday(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar.add rolls the month and year over, so on January 1 "yesterday" is December 31
        // of the previous year.
        cal.add(Calendar.DATE, -1);
        int yesterday_i_year = cal.get(Calendar.YEAR);
        int yesterday_i_month = cal.get(Calendar.MONTH);
        int yesterday_i_date = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTime(date);
        int i_year = cal.get(Calendar.YEAR);
        int i_month = cal.get(Calendar.MONTH);
        int i_date = cal.get(Calendar.DAY_OF_MONTH);

        return yesterday_i_year == i_year &&
               yesterday_i_month == i_month &&
               yesterday_i_date == i_date;
    }

    /**
     * Compares calendar fields, not a 24-hour window: 23:59 and 00:01 the next day count as
     * different days.
     */
    public static boolean isSameDay(Date messageDate, Date compare) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(messageDate);
        int message_i_year = cal.get(Calendar.YEAR);
        int message_i_month = cal.get(Calendar.MONTH);
        int message_i_date = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTime(compare);
        int compare_i_year = cal.get(Calendar.YEAR);
        int compare_i_month = cal.get(Calendar.MONTH);
        int compare_i_date = cal.get(Calendar.DAY_OF_MONTH);

        return message_i_year == compare_i_year &&
                message_i_month == compare_i_month &&
                message_i_date == compare_i_date;

    }

    public static long elapsedTime(Date from, Date to, TimeUnit unit)
    {
        long difference = to.getTime() - from.getTime();
        // convert truncates toward zero, so 119 seconds gives 1 minute. The result is negative
        // when to is earlier than from.
        return unit.convert(difference, TimeUnit.MILLISECONDS);
    }
}
