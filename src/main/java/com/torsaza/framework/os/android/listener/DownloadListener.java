package com.torsaza.framework.os.android.listener;

import java.io.File;

/**
 * 下载进度和结果的回调
 */
public interface DownloadListener {

    /**
     * @param file 下载好的文件
     */
    void downloadSuccess(File file);

    /**
     * @param errCode 错误码
     * @param msg 错误信息
     */
    void downloadFailed(int errCode, String msg);

    /**
     * @param percent 已下载的百分比（0～100）
     */
    void downloadProgress(int percent);
}
