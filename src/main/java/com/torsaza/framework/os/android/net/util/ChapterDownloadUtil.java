/*
 * Keeps a map of running downloads keyed by book id. Every read and write locks the map itself. A
 * DownStepInfo whose progress has reached its positive maximum counts as finished, and
 * getDownLoadingInfo removes it on the next lookup.
 */
package com.torsaza.framework.os.android.net.util;

import java.util.HashMap;

/**
 * 正在下载的任务及其进度，按书籍ID（广告 APK 为 "apk"）登记。进度到达最大值的任务视为完成，
 * 下次查询时移除。
 */
public final class ChapterDownloadUtil {
    private static final String KEY_APK = "apk";
    /**
     * The map holds the same DownStepInfo objects that lookups return, so a change made to a
     * returned object shows up in later lookups.
     */
    private static final HashMap<String, DownStepInfo> downloading = new HashMap<String, DownStepInfo>();

    private ChapterDownloadUtil() {
    }

    /** 登记广告 APK 下载，进度从 0 开始，maxProgress 为最大进度 */
    public static void addAdvertDownLoad(int maxProgress) {
        DownStepInfo info = new DownStepInfo();
        info.bookID = KEY_APK;
        info.progress = 0;
        info.maxProgress = maxProgress;
        // Registering the APK again replaces any earlier APK entry and restarts it at 0.
        synchronized (downloading) {
            downloading.put(KEY_APK, info);
        }
    }

    /** 该书是否正在下载 */
    public static boolean bookIsDownloading(String bookId) {
        return getDownLoadingInfo(bookId) != null;
    }

    /** 正在下载的进度，没有或已完成时为 null */
    public static DownStepInfo getDownLoadingInfo(String bookId) {
        // A null id is treated as "not downloading" and never reaches the map.
        if (bookId == null) {
            return null;
        }
        synchronized (downloading) {
            DownStepInfo info = downloading.get(bookId);
            // For example, with maxProgress 100 and progress 100 the entry is removed and null is
            // returned. With maxProgress 0 an entry never counts as finished.
            if (info != null && info.maxProgress > 0 && info.progress >= info.maxProgress) {
                downloading.remove(bookId);
                return null;
            }
            return info;
        }
    }
}
