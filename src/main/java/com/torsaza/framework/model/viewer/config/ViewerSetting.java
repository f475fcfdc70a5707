/*
 * Holds every viewer setting group plus runtime view state: the view rectangle and the full-screen
 * flag. The constructor applies theme templates, and initTxtTheme must then be called with the
 * screen density to scale the font sizes, line gaps, padding and info bar. setDefault rebuilds the
 * groups and reruns that scaling. getTextArea combines viewRect, the WorkArea gaps, the theme
 * padding and the info bar height into the rectangle left for text.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.model.viewer.Rect;

/**
 * 阅读器的全部设置. StorageService 逐个字段保存和读取.
 */
public class ViewerSetting {

    public static class Constant {
        /** 字体大小的上限, 启动时按屏幕密度计算 */
        public static int MAX_FONT_SIZE = 40;
        /** 字体大小的下限, 启动时按屏幕密度计算 */
        public static int MIN_FONT_SIZE = 10;
        /** 任何密度下字体大小都不超过这个值 */
        public static final int THE_MAX_FONT_SIZE = 120;
        /** 默认字体大小(dp) */
        public static final float DEFAULT_FONT_SIZE = 20f;
    }

    public GlobSetting globSetting = new GlobSetting();
    public TextNormalSetting txtSetting = new TextNormalSetting();
    public TextTypeset txtTypeset = new TextTypeset();
    public TextGestureSetting txtGesture = new TextGestureSetting();
    public KeyboardSetting txtKeyboard = new KeyboardSetting();
    public KeyboardSetting picKeyboard = new KeyboardSetting();
    public Theme txtTheme = new Theme();
    public Theme txtDayTimeTheme = new Theme();
    public Theme txtNeightTheme = new Theme();
    public Theme picTheme = new Theme();
    public PicNormalSetting picSetting = new PicNormalSetting();
    public HtmlSetting htmlSetting = new HtmlSetting();
    public InfoArea infoArea = new InfoArea();
    public MultimediaSetting mediaSetting = new MultimediaSetting();
    public WorkArea workArea = new WorkArea();
    public Toolbar toolbar = new Toolbar();
    public PluginSetting pluginSetting = new PluginSetting();
    public UpdateSetting updateSetting = new UpdateSetting();
    public OfflineModeSetting offlineModeSeting = new OfflineModeSetting();

    /** 阅读视图的大小(运行时) */
    private Rect viewRect = new Rect(0, 0, 320, 480);
    /** 是否全屏(运行时) */
    private boolean fullScreen = true;
    /** initTxtTheme 使用的屏幕密度, 0 表示还没有初始化 */
    private float density = 0;

    public ViewerSetting() {
        txtTheme.setThemeTemplate(1);
        txtDayTimeTheme.setThemeTemplate(1);
        txtNeightTheme.setThemeTemplate(3);
        picTheme.setThemeTemplate(3);
        // Template 3 brings a background image; the picture theme keeps only its colors and draws
        // a plain background.
        picTheme.bkg.useImage = false;
        picTheme.bkg.imgName = null;
    }

    /**
     * 按屏幕密度设置字体和页边距的默认值. 只在第一次调用时生效, 之后读取的设置不会被覆盖.
     */
    public void initTxtTheme(float density) {
        // The density field doubles as the initialized flag: once a positive value is stored,
        // every later call returns at once, and a zero or negative argument is ignored without
        // setting it.
        if (this.density > 0 || density <= 0) {
            return;
        }
        this.density = density;
        applyDensity(txtTheme, density);
        applyDensity(txtDayTimeTheme, density);
        applyDensity(txtNeightTheme, density);
        // At density 2 the info bar gets a 24-pixel font and 8-pixel gaps, so height() is 24 + 8 *
        // 2 = 40.
        infoArea.infoFontSize = (int) (12f * density + 0.5f);
        infoArea.infoAreaRowGap = (int) (4f * density + 0.5f);
    }

    private static void applyDensity(Theme theme, float density) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.33, 20 * 1.33 =
        // 26.6 becomes 27.
        int size = (int) (Constant.DEFAULT_FONT_SIZE * density + 0.5f);
        // The clamp uses MIN_FONT_SIZE and THE_MAX_FONT_SIZE, not MAX_FONT_SIZE; at density 8 the
        // raw 160 becomes 120.
        theme.font.size = Math.max(Constant.MIN_FONT_SIZE, Math.min(size, Constant.THE_MAX_FONT_SIZE));
        theme.font.rowGap = (int) (10f * density + 0.5f);
        theme.font.colGap = 0;
        int pad = (int) (16f * density + 0.5f);
        // A new Rect replaces the padding instead of changing the old one, so another theme that
        // shares that Rect keeps its values.
        theme.padding = new Rect(pad, pad, pad, pad);
    }

    /**
     * 恢复所有设置的默认值
     */
    public void setDefault(float density) {
        // Some groups are reset in place and others are replaced with new objects, so code holding
        // an old reference to txtSetting, a theme, workArea or similar keeps the old values.
        // picTheme, updateSetting and offlineModeSeting are left unchanged, and infoArea only has
        // showBatteryIcon reset here.
        globSetting.setDefault();
        txtSetting = new TextNormalSetting();
        txtTypeset.setDefault();
        txtGesture.setDefault();
        txtKeyboard = new KeyboardSetting();
        picKeyboard = new KeyboardSetting();
        txtTheme = new Theme();
        txtDayTimeTheme = new Theme();
        txtNeightTheme = new Theme();
        txtTheme.setThemeTemplate(1);
        txtDayTimeTheme.setThemeTemplate(1);
        txtNeightTheme.setThemeTemplate(3);
        picSetting = new PicNormalSetting();
        htmlSetting.setDefault();
        infoArea.showBatteryIcon = true;
        mediaSetting.setDefault();
        workArea = new WorkArea();
        toolbar = new Toolbar();
        pluginSetting = new PluginSetting();
        // Clearing density lets initTxtTheme run again and rescale the new themes; with a density
        // of 0 or less they keep the unscaled 20-pixel font and 16-pixel padding.
        this.density = 0;
        initTxtTheme(density);
    }

    /**
     * 使用新的文本主题. keepFont 为 true 时保留当前的字体设置.
     */
    public void applyTheme(Theme theme, boolean keepFont) {
        if (theme == null) {
            return;
        }
        // The passed theme itself is changed and becomes txtTheme: with keepFont its font is
        // replaced by a copy of the current font.
        if (keepFont && txtTheme != null) {
            theme.font = (TextFont) txtTheme.font.clone();
        }
        if (theme.padding == null) {
            // A theme without padding takes the current theme's Rect object itself, so the two
            // share it, or 16 on each side when there is no current theme.
            theme.padding = txtTheme != null ? txtTheme.padding : new Rect(16, 16, 16, 16);
        }
        txtTheme = theme;
    }

    public boolean isFullScreenMode() {
        return fullScreen;
    }

    public void setFullScreenMode(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public Rect getViewRect() {
        return viewRect;
    }

    public void setViewRect(Rect rect) {
        if (rect != null) {
            // A copy is stored, so later changes to the caller's Rect do not move the view; null
            // keeps the old rectangle.
            viewRect = new Rect(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    public boolean infoAreaIsVisible() {
        return txtSetting.showInfoInFullScreen;
    }

    /**
     * 正文区域: 视图减去页边距. includeInfoArea 为 false 时再减去底部信息栏的高度.
     */
    public Rect getTextArea(boolean includeInfoArea) {
        // Example with a 320x480 view at the origin, no WorkArea gaps and 16-pixel padding: left
        // 16, top 16, right 304, bottom 464; leaving out a visible 23-pixel info bar moves bottom
        // to 441.
        Rect pad = txtTheme.padding != null ? txtTheme.padding : new Rect(0, 0, 0, 0);
        int left = viewRect.left + workArea.pageHGap0 + pad.left;
        int top = viewRect.top + workArea.pageVGap0 + pad.top;
        int right = viewRect.right - workArea.pageHGap1 - pad.right;
        int bottom = viewRect.bottom - workArea.pageVGap1 - pad.bottom;
        // Visibility depends only on showInfoInFullScreen, not on the runtime full-screen flag.
        if (!includeInfoArea && infoAreaIsVisible()) {
            bottom -= infoArea.height();
        }
        // When the margins are larger than the view, the rectangle collapses to zero width or
        // height instead of turning inverted.
        if (right < left) {
            right = left;
        }
        if (bottom < top) {
            bottom = top;
        }
        return new Rect(left, top, right, bottom);
    }
}
