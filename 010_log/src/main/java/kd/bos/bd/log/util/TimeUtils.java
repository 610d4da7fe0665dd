package kd.bos.bd.log.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * 日志时间转换：查询条件中的时间文本与时间戳
 */
public class TimeUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * The epoch milliseconds of a time text in the given pattern, read in the server's time zone.
     */
    public static long getTimeStamp(String time, String pattern) {
        LocalDateTime dateTime = LocalDateTime.parse(time, DateTimeFormatter.ofPattern(pattern));
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * The time as "yyyy-MM-dd HH:mm:ss", the text form the log index accepts for its dates.
     */
    public static String formatTime(LocalDateTime time) {
        return time.format(DateTimeFormatter.ofPattern(DEFAULT_PATTERN));
    }
}
