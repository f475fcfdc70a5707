/*
 * Reports the system's currently available RAM as a readable size, using
 * ActivityManager.getMemoryInfo and Formatter.formatFileSize. Returns an empty string when the
 * service is unavailable.
 */
package com.torsaza.framework.os.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

/**
 * 内存信息
 */
public class RamUtil {

    /**
     * 系统当前可用内存，如 "1.2 GB"；取不到时返回空串
     */
    public static String getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return "";
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return Formatter.formatFileSize(context, mi.availMem);
    }
}
