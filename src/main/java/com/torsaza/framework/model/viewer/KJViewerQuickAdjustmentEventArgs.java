/*
 * Quick-adjustment event argument. The first constructor reports a value in progress, boxed as
 * Integer; the second marks the end with a null value and a finished flag.
 */
package com.torsaza.framework.model.viewer;

/**
 * 快速调节(手势调节亮度/字体大小/缩放)事件的参数
 */
public class KJViewerQuickAdjustmentEventArgs extends KJViewerEventArgs {
    /** 1 亮度(百分比), 2 字体大小, 3 图片缩放(百分比), 4 只显示数值 */
    public int type;
    /** 调节的数值, 为 Integer */
    public Object value;
    /** 提示显示的位置 */
    public int tipGravity;
    /**
     * Final, so a finished event cannot be turned back into a progress event.
     */
    private final boolean adjustFinished;

    public KJViewerQuickAdjustmentEventArgs(KJViewer viewer, int type, int value, int tipGravity) {
        super(viewer);
        this.type = type;
        this.value = Integer.valueOf(value);
        this.tipGravity = tipGravity;
        this.adjustFinished = false;
    }

    /** 调节结束(手指离开), 用于隐藏提示 */
    public KJViewerQuickAdjustmentEventArgs(KJViewer viewer, int type) {
        super(viewer);
        this.type = type;
        this.value = null;
        this.adjustFinished = true;
    }

    public boolean isAdjustFinished() {
        return adjustFinished;
    }
}
