/*
 * Adapter implementing every listener callback as a no-op, so a subclass overrides only the events
 * it needs. Adding a method to the interface needs a matching empty body here, or every subclass
 * must implement it.
 */
package com.torsaza.framework.model.viewer;

/**
 * IKJViewerEventListener 的适配器: 所有事件默认不处理, 子类只覆盖关心的事件
 */
public abstract class KJViewerEventListenerBase implements IKJViewerEventListener {
    @Override
    public void onChangeScreenMode(KJViewerEventArgs args) {
        // 默认不处理
    }

    @Override
    public void onChangeInfo(KJViewerEventArgs args) {
        // 默认不处理
    }

    @Override
    public void onChangeBatteryInfo(KJViewerEventArgs args) {
        // 默认不处理
    }

    @Override
    public void onChangeFile(KJViewerEventArgs args) {
        // 默认不处理
    }

    @Override
    public void onOpenFileFailed(KJViewerOpenFileFailedEventArgs args) {
        // 默认不处理
    }

    @Override
    public void onQuickAdjustment(KJViewerQuickAdjustmentEventArgs args) {
        // 默认不处理
    }
}
