/*
 * Base event argument: carries the viewer that fired the event.
 */
package com.torsaza.framework.model.viewer;

/**
 * 阅读器事件的参数
 */
public class KJViewerEventArgs {
    public final KJViewer viewer;

    public KJViewerEventArgs(KJViewer viewer) {
        this.viewer = viewer;
    }
}
