package com.torsaza.framework.os.android.net.download;

/**
 * 下载任务的观察者，在主线程上收到通知
 */
public interface IDownloadTaskObserver {

    /**
     * 关心的任务状态。只通知状态与其中某项相符（按位与不为 0）的任务；返回 null 或空数组时通知全部任务。
     */
    DownloadTaskData[] getFilterTasks();

    /**
     * @param op DownloadTaskData.OP_*
     * @param tasks 相关任务的快照
     */
    void notify(int op, DownloadTaskData[] tasks);
}
