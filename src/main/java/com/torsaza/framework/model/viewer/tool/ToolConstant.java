package com.torsaza.framework.model.viewer.tool;

/**
 * 触摸工具使用的常量. DENSITY 和 TOUCH_SLOP 在启动时按屏幕设置.
 */
public class ToolConstant {
    /** 屏幕密度 */
    public static float DENSITY = 1.0f;
    /** 移动超过这个距离(像素)才算拖动 */
    public static int TOUCH_SLOP = 16;
    /** 按住超过这个时间(毫秒)算长按 */
    public static final long LONG_PRESS_TIME = 500;

    /** 文本默认工具(点击翻页) */
    public static final String TXT_PAN_TOOL = "Text.PanTool";
    /** 拖动翻页工具 */
    public static final String TXT_DRAG_TOOL = "Text.DragTool";
    /** 文本选择工具 */
    public static final String TXT_SEL_TOOL = "Text.SelTool";
    /** 图片默认工具 */
    public static final String PIC_PAN_TOOL = "Pic.PanTool";
}
