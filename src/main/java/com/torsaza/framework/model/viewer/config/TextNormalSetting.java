/*
 * General text-reading options plus runtime flags for scrolling and dragging. The mode checks
 * combine the runtime flag with the chosen ScrollMode, so a configured scroll mode counts only
 * while autoScrolling is true.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 文本阅读的常规设置: 自动滚屏, 信息栏, 搜索, 自动打开下一文件
 */
public class TextNormalSetting {
    public ScrollMode settingScrollMode = new ScrollMode();
    public boolean showInfoInFullScreen = true;
    public boolean isSearchFromBegin = false;
    public boolean autoNextFile = true;
    /** 翻页时保留上一页的最后一行 */
    public boolean saveLastLine = false;

    /** 当前的滚动偏移(像素), 自动滚屏和拖动时使用 */
    public int curRowOffset = 0;
    /** 正在自动滚屏(运行时状态) */
    public boolean autoScrolling = false;
    /** 正在用拖动工具逐像素拖动页面(运行时状态) */
    public boolean dragging = false;

    public boolean isScrollPixelMode() {
        // With SCROLL_PAGE chosen, both scroll checks return false even while autoScrolling is
        // set.
        return autoScrolling && settingScrollMode.scrollMode == ScrollMode.SCROLL_PIXEL;
    }

    public boolean isScrollDropMode() {
        return autoScrolling && settingScrollMode.scrollMode == ScrollMode.SCROLL_DROP;
    }

    public boolean isDragPageMode() {
        return dragging;
    }
}
