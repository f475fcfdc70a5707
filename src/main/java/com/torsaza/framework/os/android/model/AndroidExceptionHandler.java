/*
 * Installs itself as the process-wide default handler for uncaught exceptions and remembers the
 * handler that was installed before. On a crash it logs the exception, tries to save settings
 * through ApplicationInfo, and then passes the exception to the remembered handler. Only one
 * static instance exists at a time. The synchronized startService and stopService create and
 * remove it.
 */
package com.torsaza.framework.os.android.model;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常的处理服务：程序崩溃前先保存阅读设置，再交给原来的处理者（如已启用的 CrashHandler 或系统）。
 * 停止服务时恢复原来的处理者。
 */
public class AndroidExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "AndroidExceptionHandler";
    private static AndroidExceptionHandler instance;

    /**
     * Holds the default handler seen when startService ran; it may be null if none was installed.
     */
    private final Thread.UncaughtExceptionHandler previous;

    private AndroidExceptionHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public static synchronized void startService(Context context) {
        if (instance != null) {
            // A repeated start is ignored, so this handler never wraps itself.
            return;
        }
        instance = new AndroidExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(instance);
    }

    public static synchronized void stopService() {
        if (instance == null) {
            return;
        }
        // 只有仍是当前处理者时才恢复，以免撤掉之后装上的处理者
        if (Thread.getDefaultUncaughtExceptionHandler() == instance) {
            Thread.setDefaultUncaughtExceptionHandler(instance.previous);
        }
        instance = null;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        // Any failure while saving is caught and logged, so the exception still reaches the
        // previous handler.
        try {
            ApplicationInfo.saveSetting();
        } catch (Throwable t) {
            Log.e(TAG, "save setting failed", t);
        }
        // The self check keeps this method from calling itself.
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, ex);
        }
    }
}
