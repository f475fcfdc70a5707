/*
 * Small text helpers for blank checks, time strings, relative-time display, URL token removal and
 * converting fen to yuan. calculateTime and compactTime both go through parseTime, which tries the
 * PARSE_FORMATS patterns in order with strict parsing and requires the whole string to match. Each
 * call creates new SimpleDateFormat instances, which use the default time zone.
 */
package com.torsaza.framework.os.android.util;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 字符串、时间和金额的常用处理
 */
public class StringUtil {

    /** 时间文本的格式 */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // 解析时间文本时依次尝试的格式，只有日期时为当天 0 点
    private static final String[] PARSE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd" };

    /**
     * null、空串或只含空白时为 true
     */
    public static boolean isEmpty(CharSequence str) {
        if (str == null) {
            return true;
        }
        // Character.isWhitespace is used, so tabs and newlines also count as blank.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 字符串长度大于 len 时为 true，null 为 false
     */
    public static boolean greaterThan(String str, int len) {
        return str != null && str.length() > len;
    }

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTime() {
        return timeForamt(System.currentTimeMillis());
    }

    /**
     * 把毫秒时间格式化为 yyyy-MM-dd HH:mm:ss
     */
    public static String timeForamt(long millis) {
        // A new formatter is created per call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).format(new Date(millis));
    }

    /**
     * 把时间文本换算成毫秒数。只有日期（如 "3000-01-01"）时取当天 0 点；空或无法解析时返回 0。
     */
    public static long calculateTime(String time) {
        Date date = parseTime(time);
        // 0 is also the failure value, so it cannot be told apart from the epoch instant.
        return (date == null) ? 0 : date.getTime();
    }

    /**
     * 比较两个时间文本：first 早于 second 返回负数，相同返回 0，晚于返回正数。无法解析的时间按 0 计。
     */
    public static int compactTime(String first, String second) {
        long a = calculateTime(first);
        long b = calculateTime(second);
        // Example: compactTime("2020-01-01", "bad") compares a positive time with 0 and returns 1.
        return (a < b) ? -1 : ((a == b) ? 0 : 1);
    }

    /**
     * 本地时间换成格林尼治时间（减去本地时区的偏移）
     */
    public static Date getLocalToGMT(Date date) {
        if (date == null) {
            return null;
        }
        long t = date.getTime();
        // The offset at this instant is used, so daylight saving is included. For example, in
        // UTC+8, 08:00 local becomes 00:00 of the same day.
        return new Date(t - TimeZone.getDefault().getOffset(t));
    }

    /**
     * 显示用的相对时间：刚刚、N分钟前、N小时前、昨天，再早则为 MM-dd（不是今年时为 yyyy-MM-dd）
     */
    public static String format(Date date) {
        if (date == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        long diff = now - date.getTime();
        // Future dates skip the relative labels and fall through to the calendar checks.
        if (diff >= 0) {
            if (diff < 60 * 1000L) {
                return "刚刚";
            }
            if (diff < 60 * 60 * 1000L) {
                // Integer division rounds down: 125 s gives "2分钟前".
                return (diff / (60 * 1000L)) + "分钟前";
            }
            if (diff < 24 * 60 * 60 * 1000L) {
                return (diff / (60 * 60 * 1000L)) + "小时前";
            }
        }
        Calendar today = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Yesterday means the previous calendar day, not 24 hours back. At 23:00, a date 30 hours
        // earlier still gives 昨天.
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "昨天";
        }
        if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd", Locale.CHINA).format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /**
     * 去掉网址中的 tk（令牌）参数，例如 "a?tk=1&b=2" 变为 "a?b=2"
     */
    public static String removeToken(String url) {
        if (url == null) {
            return null;
        }
        // Only the text between '?' and any '#' is rewritten; the fragment is kept unchanged.
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        int hash = url.indexOf('#', q);
        String query = (hash < 0) ? url.substring(q + 1) : url.substring(q + 1, hash);
        String fragment = (hash < 0) ? "" : url.substring(hash);
        StringBuilder sb = new StringBuilder();
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = (eq < 0) ? pair : pair.substring(0, eq);
            // The name is matched ignoring case, so "TK=1" and a bare "tk" are removed too. Empty
            // pairs from "&&" are dropped above.
            if ("tk".equalsIgnoreCase(name)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(pair);
        }
        String base = url.substring(0, q);
        // Example: "a?tk=1#x" gives "a#x", with no '?' left behind.
        return (sb.length() == 0) ? base + fragment : base + "?" + sb + fragment;
    }

    /**
     * 以分为单位的金额换成元，例如 150 变为 "1.50"
     */
    public static String toYuan(long fen) {
        // Scale 2 keeps the value exact: -5 gives "-0.05" and 7 gives "0.07".
        return BigDecimal.valueOf(fen, 2).toPlainString();
    }

    private static Date parseTime(String time) {
        if (isEmpty(time)) {
            return null;
        }
        String s = time.trim();
        for (String f : PARSE_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.CHINA);
            // Strict parsing rejects out-of-range fields such as month 13.
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = sdf.parse(s, pos);
            // The whole string must be consumed. For example, "2020-01-01x" parses up to index 10
            // under "yyyy-MM-dd" but is rejected, and with every pattern failing the result is
            // null.
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        return null;
    }
}
