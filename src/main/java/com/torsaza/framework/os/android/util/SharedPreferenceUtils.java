/*
 * Reads and writes single keys in a named private SharedPreferences file, letting the Java type of
 * the value choose how it is stored. inputSP maps Boolean, Integer, Long, Float and Set to their
 * typed setters and stores anything else as its toString text. getSP reads the raw value from
 * getAll and converts it toward the type of the default.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * 按文件名读写 SharedPreferences，值的类型由默认值或写入的值决定
 */
public class SharedPreferenceUtils {

    /**
     * 读取 fileName 文件中的 key，返回值的类型同默认值（String、Boolean、Integer、Long、Float 等）。
     * 没有该键时返回默认值；默认值是 String 而存的是别的类型（如 inputSP 写入的数字）时返回其文本；
     * 其他类型不符时返回默认值。
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSP(Context context, String fileName, String key, T defValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // getAll returns the stored object as is, so a type mismatch is handled below instead of
        // throwing from a typed getter.
        Object value = sp.getAll().get(key);
        // A null default gives no type to check against, so the stored value is returned
        // unchecked.
        if (value == null || defValue == null) {
            return (value == null) ? defValue : (T) value;
        }
        if (defValue.getClass().isInstance(value)) {
            return (T) value;
        }
        // Example: inputSP stored Integer 5. getSP with default "" returns "5", but with default
        // 0L it returns 0L, because an Integer is not a Long.
        if (defValue instanceof String) {
            return (T) String.valueOf(value);
        }
        return defValue;
    }

    /**
     * 写入 fileName 文件中的 key。null 删除该键，其他非基本类型按文本保存。
     */
    @SuppressWarnings("unchecked")
    public static void inputSP(Context context, String fileName, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            editor.putString(key, value.toString());
        }
        // apply writes to disk asynchronously, but the new value is visible to getSP at once.
        editor.apply();
    }
}
