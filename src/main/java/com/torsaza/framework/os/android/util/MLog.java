/*
 * Thin wrappers over android.util.Log that drop null messages. d falls back to the default tag for
 * a null tag, and v always uses the default tag.
 */
package com.torsaza.framework.os.android.util;

import android.util.Log;

/**
 * 日志输出（android.util.Log），msg 为 null 时不输出
 */
public class MLog {

    /** 默认标签 */
    public static final String TAG = "torsaza";

    public static void d(String tag, String msg) {
        if (msg != null) {
            Log.d(tag == null ? TAG : tag, msg);
        }
    }

    public static void v(String msg) {
        if (msg != null) {
            Log.v(TAG, msg);
        }
    }
}
