package com.torsaza.framework.model.viewer;

/**
 * 阅读器定时任务的回调(自动滚屏, 自动保存)
 */
public interface IKJViewerTimerTaskCallback {
    /** 每个周期调用一次 */
    void onTimer(KJViewer viewer);
}
