/*
 * Date helpers over SimpleDateFormat and Calendar; handleDate picks its pattern by text length and
 * parses strictly, while stringToDate takes the pattern it is given.
 */
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具
 */
public class DateUtils {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMdd"};

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat per call, since instances are not thread-safe and must not be
        // shared.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // Parsing here stays lenient, so out-of-range parts roll over rather than fail, unlike
            // handleDate.
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** 税局平台日期文本：带时间或只有日期 */
    public static Date handleDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        for (String pattern : PATTERNS) {
            // Only a pattern whose length equals the text's is tried: 19 characters select
            // yyyy-MM-dd HH:mm:ss, 10 yyyy-MM-dd, 14 yyyyMMddHHmmss and 8 yyyyMMdd; any other
            // length, or a strict parse failure, ends in the exception below.
            if (value.length() == pattern.replace("'", "").length()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(value);
                } catch (ParseException ignored) {
                    // 尝试下一种格式
                }
            }
        }
        throw new IllegalArgumentException(text);
    }

    /**
     * Uses the default time zone, so the start of day depends on the server's zone.
     */
    public static Date getDayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date addDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
