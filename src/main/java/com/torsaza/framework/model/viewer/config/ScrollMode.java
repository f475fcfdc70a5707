/*
 * Auto-scroll settings: which of the three SCROLL_ modes runs, how far each step moves and how
 * long to wait between steps; TextNormalSetting reads scrollMode to tell pixel mode from drop
 * mode.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 自动滚屏设置
 */
public class ScrollMode {
    /** 按像素平滑滚动 */
    public static final int SCROLL_PIXEL = 0;
    /** 逐行漂移 */
    public static final int SCROLL_DROP = 1;
    /** 定时翻页 */
    public static final int SCROLL_PAGE = 2;

    public int scrollMode = SCROLL_PIXEL;
    /** 每次滚动的像素 */
    public int scrollPixels = 1;
    /** 每次滚动的间隔(毫秒); 定时翻页时为每页的秒数 */
    public int waitTime = 50;
}
