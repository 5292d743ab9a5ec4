/*
 * Parses query dates in one of two patterns chosen by text length, and produces the following day
 * in the same pattern. Parsing is strict, so impossible values such as month 13 fail with
 * IllegalArgumentException carrying the input.
 */
package kd.bos.web.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 查询参数中的日期：yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss
 */
public class DateUtil {

    private static SimpleDateFormat formatOf(String date) {
        // Trimmed text longer than 10 characters selects the pattern with time. A new formatter
        // per call keeps SimpleDateFormat, which is not thread-safe, from being shared.
        SimpleDateFormat format = new SimpleDateFormat(date.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        format.setLenient(false);
        return format;
    }

    public static Date dealDate(String date) {
        try {
            return formatOf(date).parse(date.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    /**
     * 同格式的后一天
     */
    public static String dealAddDate(String date) {
        // Calendar rolls over month and year ends, so the last day of a month becomes the first of
        // the next. When a time part is present it is kept.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dealDate(date));
        calendar.add(Calendar.DATE, 1);
        return formatOf(date).format(calendar.getTime());
    }
}
