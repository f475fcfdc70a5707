/*
 * Null and emptiness checks for strings, collections, maps and arrays, plus a string-resource
 * lookup through the shared app context that gives null before start-up.
 */
package com.torsaza.framework.os.android.util;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 空值判断和资源文字读取
 */
public class ValueUtil {

    /**
     * null 为空；字符串、集合、Map 和数组在没有内容时也为空
     */
    public static boolean isEmpty(Object obj) {
        // Null counts as empty. Any other object that is not text, a collection, a map or an array
        // is never empty, so an Integer 0 or a blank object gives false.
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Reflection covers primitive arrays such as int[], which no instanceof check on Object[]
        // would catch.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * null 或空串为 true
     */
    public static boolean isStrEmpty(String str) {
        // Only length is checked, so a string of spaces such as " " is not empty.
        return str == null || str.length() == 0;
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    public static boolean isListEmpty(ListDataModel model) {
        return model == null || model.size() == 0;
    }

    public static boolean isListNotEmpty(List<?> list) {
        return list != null && list.size() > 0;
    }

    /**
     * 读取字符串资源，应用尚未启动（没有 appContext）时返回 null
     */
    public static String getString(int resId) {
        // Before appContext is set there is nothing to resolve ids against, so callers must handle
        // null.
        if (ApplicationInfo.appContext == null) {
            return null;
        }
        return ApplicationInfo.appContext.getString(resId);
    }
}
