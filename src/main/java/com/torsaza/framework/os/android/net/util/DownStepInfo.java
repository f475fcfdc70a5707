package com.torsaza.framework.os.android.net.util;

/**
 * 下载进度：书籍（或 "apk"）的当前进度和最大进度，index 为书架中的行号
 */
public class DownStepInfo {
    /** 书籍ID（网络书号），广告 APK 下载为 "apk" */
    public String bookID;
    /** 书架列表中的位置 */
    public int index;
    public int progress;
    public int maxProgress;
}
