/*
 * Open-failure event argument adding the failed path and a reason; KJViewer passes null as the
 * reason.
 */
package com.torsaza.framework.model.viewer;

/**
 * 打开文件失败事件的参数: 文件和原因
 */
public class KJViewerOpenFileFailedEventArgs extends KJViewerEventArgs {
    public final String filePath;
    public final String reason;

    public KJViewerOpenFileFailedEventArgs(KJViewer viewer, String filePath, String reason) {
        super(viewer);
        this.filePath = filePath;
        this.reason = reason;
    }
}
