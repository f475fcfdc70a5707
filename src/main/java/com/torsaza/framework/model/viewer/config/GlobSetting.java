/*
 * Plain holder of application-wide options, kept in public fields with default initializers.
 * setDefault assigns the same values again, so a loaded or edited instance can be reset in place
 * without replacing the object.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 全局设置: 屏幕方向/亮度/休眠, 自动保存, 默认工具, 启动选项
 */
public class GlobSetting implements Cloneable {
    /** 屏幕方向模式, 见 AndroidHardware.setActivityOrientation */
    public int screenMode = 2;
    /** 屏幕休眠模式: 2 保持 5 分钟, 3 保持 30 分钟, 其他跟随系统 */
    public int screenCanSuspend = 0;
    /** 屏幕亮度(百分比), -1 表示跟随系统 */
    public int screenLight = -1;
    /** 自动保存阅读位置的间隔(秒) */
    public int autoSaveSeconds = 60;
    public boolean startupShowBookShelf = true;
    public boolean startupIsFullScreen = true;
    public boolean showSysCaptionBar = false;
    public boolean showQuitConfirmDlg = true;
    public String txtDefaultToolName = "Text.PanTool";
    public String picDefaultToolName = "Pic.PanTool";
    /** 0 日间模式, 1 夜间模式 */
    public int readingFontMode = 0;
    /** 阅读缓存(最小堆)大小 */
    public long vmMinHeapSize = 0;

    /**
     * Each value here must match its field initializer above. A field added to the class but not
     * to this method keeps its current value on reset.
     */
    public void setDefault() {
        screenMode = 2;
        screenCanSuspend = 0;
        screenLight = -1;
        autoSaveSeconds = 60;
        startupShowBookShelf = true;
        startupIsFullScreen = true;
        showSysCaptionBar = false;
        showQuitConfirmDlg = true;
        txtDefaultToolName = "Text.PanTool";
        picDefaultToolName = "Pic.PanTool";
        readingFontMode = 0;
        vmMinHeapSize = 0;
    }
}
