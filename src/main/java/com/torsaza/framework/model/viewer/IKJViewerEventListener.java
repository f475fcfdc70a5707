/*
 * Callbacks a viewer raises on its listeners, each receiving an argument object that carries the
 * viewer; the last two carry extra data for failed opens and quick adjustments.
 */
package com.torsaza.framework.model.viewer;

/**
 * 阅读器事件的监听者
 */
public interface IKJViewerEventListener {
    /** 全屏/非全屏切换 */
    void onChangeScreenMode(KJViewerEventArgs args);

    /** 阅读信息(进度, 章节)改变 */
    void onChangeInfo(KJViewerEventArgs args);

    /** 电量改变 */
    void onChangeBatteryInfo(KJViewerEventArgs args);

    /** 打开了新文件 */
    void onChangeFile(KJViewerEventArgs args);

    /**
     * Carries the path that failed and an optional reason.
     */
    void onOpenFileFailed(KJViewerOpenFileFailedEventArgs args);

    /**
     * Fired both while an adjustment changes a value and once more when it finishes.
     */
    void onQuickAdjustment(KJViewerQuickAdjustmentEventArgs args);
}
