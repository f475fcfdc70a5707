package com.torsaza.framework.model.file.format.online;

/**
 * 在线书城页面的回调：由网页脚本通知页面刷新。
 */
public interface IOnlineViewerCallback {
    /**
     * @param update 刷新的种类
     * @param hasDownLoadTask 是否有下载任务
     */
    void updateView(int update, boolean hasDownLoadTask);
}
