/*
 * Scans installed apps once per install, in the background. onStartCommand checks the finished
 * flag in the apk_search preferences and starts at most one worker thread. That thread writes the
 * comma-joined package list and the flag, then stops the service. Later starts see the flag still
 * true and stop at once without scanning.
 */
package com.torsaza.framework.os.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.List;

/**
 * 后台搜索设备上安装的应用：列出第三方应用的包名并保存，完成后记下已完成并停止。
 */
public class ApkSearchService extends Service {

    /** 保存搜索结果的 SharedPreferences 文件 */
    public static final String PREF_NAME = "apk_search";
    /** 是否已完成搜索 */
    public static final String KEY_FINISHED = "finished";
    /** 找到的包名，以逗号分隔 */
    public static final String KEY_PACKAGES = "packages";

    private Thread searchThread;

    /**
     * 搜索是否已经完成过
     */
    public static boolean finishSearchApk(Context context) {
        // False until search commits for the first time; nothing in the code shown ever clears it.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FINISHED, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (finishSearchApk(this)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A start request that arrives while the scan is still running reuses the live thread
        // instead of starting a second scan.
        if (searchThread == null || !searchThread.isAlive()) {
            searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    search(ApkSearchService.this);
                    // stopSelf without an id stops the service even if newer start requests
                    // arrived during the scan. That is harmless, because the flag is already
                    // saved.
                    stopSelf();
                }
            }, "apk-search");
            searchThread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 列出第三方（非系统）应用并保存，然后记下已完成
     */
    static void search(Context context) {
        StringBuilder sb = new StringBuilder();
        List<PackageInfo> list = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo pi : list) {
            // Only system apps are skipped. A package whose applicationInfo is null is still
            // listed.
            if (pi.applicationInfo != null
                    && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            // The app's own package is left out of the list.
            if (context.getPackageName().equals(pi.packageName)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(pi.packageName);
        }
        SharedPreferences.Editor e = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        e.putString(KEY_PACKAGES, sb.toString());
        e.putBoolean(KEY_FINISHED, true);
        // commit writes synchronously on the worker thread, so the flag is stored before the
        // thread calls stopSelf. If nothing qualifies, packages is saved as an empty string and
        // the search still counts as done.
        e.commit();
    }
}
