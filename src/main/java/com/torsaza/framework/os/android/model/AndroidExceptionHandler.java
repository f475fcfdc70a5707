package com.torsaza.framework.os.android.model;

import android.content.Context;

import com.torsaza.framework.os.android.util.CrashHandler;

/**
 * 未捕获异常的处理服务：启动时装上 CrashHandler，停止时恢复原来的处理者。
 */
public class AndroidExceptionHandler {
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static boolean started = false;

    public static synchronized void startService(Context context) {
        if (started) {
            return;
        }
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler.getInstance().init(context);
        started = true;
    }

    public static synchronized void stopService() {
        if (!started) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        previousHandler = null;
        started = false;
    }
}
