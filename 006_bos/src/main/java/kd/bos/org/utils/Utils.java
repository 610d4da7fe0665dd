/*
 * Small static helpers used across the org code: day-based dates, null-safe collection and value
 * checks, lenient date parsing and substring counting. None of them keeps state, and every date
 * helper works in the JVM's default time zone.
 */
package kd.bos.org.utils;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * 组织、人员的通用方法：日期、集合判空、空值处理
 */
public class Utils {
    /**
     * 当天零点加上指定的天数：0 为今天，1 为明天
     */
    public static Date getDate(int days) {
        // The time fields are zeroed before days are added, so getDate(1) is tomorrow at midnight
        // local time and a negative count goes back.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 历史数据的失效日期：2999-12-31
     */
    public static Date getEndDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() wipes the current time, so each call returns exactly midnight of the same fixed
        // end day.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * Null counts as empty.
     */
    public static boolean isListEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isListNotEmpty(Collection<?> list) {
        return !isListEmpty(list);
    }

    /**
     * null 转为空串，其它值原样返回
     */
    public static Object nullToEmpty(Object value) {
        return value == null ? "" : value;
    }
    /**
     * 按格式把字符串转为日期，无法解析时返回 null
     */
    public static Date strToDate(String text, String pattern) {
        // Null or blank text gives null without parsing, and text that fails to parse also gives
        // null instead of throwing.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // A new SimpleDateFormat is made for each call; DateFormat.parse(String) reads from
            // the start and ignores any trailing characters.
            return new java.text.SimpleDateFormat(pattern).parse(text.trim());
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * 日期加上指定的天数（可为负数）
     */
    public static Date addDay(Date date, int days) {
        // date must not be null, since Calendar.setTime would throw.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 子串在字符串中出现的次数，如 A_B_C 中 _ 出现 2 次
     */
    public static int countInnerStr(String text, String sub) {
        if (text == null || sub == null || sub.isEmpty()) {
            return 0;
        }
        int count = 0;
        int index = text.indexOf(sub);
        while (index >= 0) {
            count++;
            // The search resumes after the whole match, so matches never overlap: 'aa' is counted
            // once in 'aaa'.
            index = text.indexOf(sub, index + sub.length());
        }
        return count;
    }
}
