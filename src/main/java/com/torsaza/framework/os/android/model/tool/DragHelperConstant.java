package com.torsaza.framework.os.android.model.tool;

/**
 * 拖动翻页的常量，启动时按屏幕密度设置（像素）。
 */
public class DragHelperConstant {
    /** 手指移动超过此距离才算拖动 */
    public static int MoveTolerance = 4;
    /** 翻页阴影的浅色部分宽度 */
    public static int ShadowWidthLight = 3;
    /** 翻页阴影的深色部分宽度 */
    public static int ShadowWidthBold = 7;
}
