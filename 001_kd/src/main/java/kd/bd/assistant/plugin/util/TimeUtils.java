/*
 * Calendar and time-of-day helpers for strict hour-minute ordering, inclusive day counts and
 * same-day checks.
 */
package kd.bd.assistant.plugin.util;

import java.util.Calendar;

public class TimeUtils {

    public static final String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";

    public static boolean compareHourAndMinute(int hourFrom, int minuteFrom, int hourTo, int minuteTo) {
        // True only when the start is strictly earlier; equal times such as 9:30 and 9:30 give
        // false.
        if (hourFrom < hourTo || hourFrom == hourTo && minuteFrom < minuteTo) {
            return true;
        }
        return false;
    }

    public static int daysBetween(Calendar smallDate, Calendar bigDate) {
        long time1 = smallDate.getTimeInMillis();
        long time2 = bigDate.getTimeInMillis();
        // Integer division by 86,400,000 ms drops partial days, and the +1 makes the count
        // inclusive, so the same instant yields 1.
        long between_days = (time2 - time1) / (1000 * 3600 * 24);

        return Integer.parseInt(String.valueOf(between_days)) + 1;
    }

    public static boolean isSameDate(Calendar date1, Calendar date2) {

        if (date1 == null || date2 == null) {
            return false;
        }
        // Only the year, month and day fields are compared; the time of day is ignored.
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH)
                && date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH);

    }
}
