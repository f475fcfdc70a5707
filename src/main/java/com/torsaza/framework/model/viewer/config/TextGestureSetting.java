/*
 * Gesture switches for text reading; the constructor calls setDefault, so the defaults are kept in
 * one place. KJViewerTxtDefaultTool reads gtclkMode, gtClickInterval, gtShowMenu and
 * gtl2rIsTurnPage when it handles a touch release.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 文本阅读的手势设置
 */
public class TextGestureSetting {
    /** 点击翻页模式: 0 左右分区, 1 上下分区, 2 全屏下一页 */
    public int gtclkMode;
    /** 连续点击的最小间隔(毫秒) */
    public int gtClickInterval;
    public boolean gtMultiPtsZoom;
    public boolean gtShowMenu;
    public boolean gtl2rIsTurnPage;
    public boolean gtlt2lbIsAdjustBrightness;
    public boolean gtrt2tbIsDynaimcZoom;
    public boolean gtt2bIsAniScroll;

    public TextGestureSetting() {
        setDefault();
    }

    public void setDefault() {
        gtclkMode = 0;
        gtClickInterval = 300;
        gtMultiPtsZoom = true;
        gtShowMenu = true;
        gtl2rIsTurnPage = true;
        gtlt2lbIsAdjustBrightness = true;
        gtrt2tbIsDynaimcZoom = false;
        gtt2bIsAniScroll = false;
    }
}
