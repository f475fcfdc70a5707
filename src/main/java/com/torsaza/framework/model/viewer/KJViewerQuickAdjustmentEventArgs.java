package com.torsaza.framework.model.viewer;

/**
 * 快速调节(手势调节亮度/字体大小/缩放)事件的参数
 */
public class KJViewerQuickAdjustmentEventArgs extends KJViewerEventArgs {
    /** 亮度(百分比) */
    public static final int TYPE_BRIGHTNESS = 1;
    /** 字体大小 */
    public static final int TYPE_FONT_SIZE = 2;
    /** 图片缩放(百分比) */
    public static final int TYPE_ZOOM = 3;
    /** 只显示数值(百分比) */
    public static final int TYPE_INFO = 4;

    public int type;
    /** 调节的数值, 为 Integer */
    public Object value;
    /** 提示显示的位置 */
    public int tipGravity;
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
