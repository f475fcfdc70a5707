/*
 * String helpers: date formatting, a relative "time ago" label in Chinese, first-letter
 * capitalisation, resource-string lookups through the application context, and conversion between
 * half-width and full-width ASCII. Chinese script conversion runs through OpenCC in a direction
 * chosen by the "shared_read_convert_type" value in PreferenceHelper.
 */
package kj.fiction.bq.utils;

import android.content.Context;
import android.support.annotation.StringRes;

import com.zqc.opencc.android.lib.ChineseConverter;
import com.zqc.opencc.android.lib.ConversionType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kj.fiction.bq.App;

public class StringUtils {
    private static final String TAG        = "StringUtils";
    private static final int HOURS_PER_DAY = 24;
    private static final int YESTERDAY_LIMIT = 2;
    private static final int MINUTES_PER_HOUR = 60;

    public static String formatDate(long ms, String format) {
        Date date = new Date(ms);
        // A new formatter on each call, using the default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * Returns "" when dateStr does not match format.
     */
    public static String getRelativeTime(String dateStr, String format) {
        String relativeTime = "";
        DateFormat formatter = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = formatter.parse(dateStr);
            long cur = calendar.getTimeInMillis();
            calendar.setTime(date);
            //秒前/分钟前/小时前/昨天/yyyy-MM-dd
            long diffseconds = Math.abs((cur - date.getTime()) / 1000);
            long diffminutes = diffseconds / 60;
            long diffhours = diffminutes / 60;
            long diffdays = diffhours / HOURS_PER_DAY;
            // Calendar was reset to the parsed date above; HOUR is on the 12-hour clock, so 0
            // covers both the 00:00 and 12:00 hours, and those get day-level labels only.
            long hour = calendar.get(Calendar.HOUR);
            if( hour == 0 ) {   //发表时间的小时数(12小时制)为0
                if( diffdays == 0 ) {
                    relativeTime = "今天";
                } else if( diffdays < YESTERDAY_LIMIT ) {
                    relativeTime = "昨天";
                } else {
                    relativeTime = new SimpleDateFormat("yyyy-MM-dd").format(date);
                }
            } else {   // 其余时间段
                // Example: posted 90 minutes ago at 15:00 gives diffminutes 90, diffhours 1, so
                // "1小时前". "Yesterday" means 24 to 47 elapsed hours, not the previous calendar day:
                // 30 hours gives 昨天, 50 hours gives a date.
                if( diffseconds < 60 ) {
                    relativeTime = diffseconds + "秒前";
                } else if( diffminutes < 60 ) {
                    relativeTime = diffminutes + "分钟前";
                } else if( diffhours < HOURS_PER_DAY ) {
                    relativeTime = diffhours + "小时前";
                } else if( diffdays < YESTERDAY_LIMIT ){
                    relativeTime = "昨天";
                } else {
                    relativeTime = new SimpleDateFormat("yyyy-MM-dd").format(date);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return relativeTime;
    }

    public static String capitalize(final String str) {
        // Needs at least one character; an empty string makes substring throw.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static String getString2(@StringRes int id){
        // Looked up through the application context, so the app-wide locale picks the translation.
        return App.getContext().getResources().getString(id);
    }

    public static String getFormattedString(@StringRes int id, Object... formatArgs){
        // formatArgs fill the resource's format specifiers as in String.format.
        return App.getContext().getResources().getString(id, formatArgs);
    }

    public static String toFullWidth(String src) {
        char[] ca = src.toCharArray();
        for (int i = 0; i < ca.length; i++) {
            if (ca[i] == ' ') { // 全角空格为12288，半角空格为32
                ca[i] = (char) 12288;
            }else if (ca[i] > ' ' && ca[i] < 127) { // 其他字符半角(33-126)与全角(65281-65374)的对应关系是：均相差65248
                // Example: 'A' (65) becomes 65313, full-width A.
                ca[i] += 65248;
            }
        }
        return new String(ca);
    }

    public static String toHalfWidth(String src) {
        char[] ca = src.toCharArray();
        for (int i = 0; i < ca.length; i++) {
            if (ca[i] == 12288) { // 全角空格为12288，半角空格为32
                ca[i] = (char) 32;
            }else if (ca[i] > 65280 && ca[i] < 65375) { // 其他字符半角(33-126)与全角(65281-65374)的对应关系是：均相差65248
                // Characters outside both ranges, such as CJK ideographs, pass through unchanged.
                ca[i] -= 65248;
            }
        }
        return new String(ca);
    }

    public static String convertChinese(String text, Context context){
        ConversionType convert = ConversionType.S2TWP;
        String result = text;
        // 0 is the default and means no conversion. A non-zero value with no case, say 11, keeps
        // the initial S2TWP and still converts.
        int type = PreferenceHelper.getInstance().getInt("shared_read_convert_type", 0);
        switch( type ) {
            case 3:
                convert = ConversionType.S2T;
                break;
            case 2:
                convert = ConversionType.S2HK;
                break;
            case 5:
                convert = ConversionType.S2TWP;
                break;
            case 4:
                convert = ConversionType.S2TW;
                break;
            case 10:
                convert = ConversionType.HK2S;
                break;
            case 9:
                convert = ConversionType.TW2S;
                break;
            case 7:
                convert = ConversionType.T2S;
                break;
            case 1:
                convert = ConversionType.TW2SP;
                break;
            case 8:
                convert = ConversionType.T2TW;
                break;
            case 6:
                convert = ConversionType.T2HK;
                break;
            default:
                break;
        }

        // An empty string returns at once without calling the converter.
        if( text.length() == 0 ) {
            result = "";
        } else if( type != 0 ) {
            result = ChineseConverter.convert(text, convert, context);
        }
        return result;
    }
}
