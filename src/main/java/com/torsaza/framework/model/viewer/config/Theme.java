/*
 * Bundles a reading theme: background, font, link and selection colors, padding and screen
 * brightness. setThemeTemplate fills the colors and the background from one row of TEMPLATES and
 * marks the theme as built-in with a negative id. clone calls clone on each part and builds a new
 * Rect for the padding.
 */
package com.torsaza.framework.model.viewer.config;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.Rect;

/**
 * 阅读主题: 背景, 字体, 超链接和选择颜色, 页边距, 屏幕亮度
 */
public class Theme implements Cloneable {
    /**
     * 内置背景图, 编号从 1 开始: 编号 n 对应 BKG_IMG[n - 1]. 3 为夜间背景, 5 和 8 为深色背景.
     */
    public static final int[] BKG_IMG = { R.drawable.viewer_bkg_1, R.drawable.viewer_bkg_2, R.drawable.viewer_bkg_3,
            R.drawable.viewer_bkg_4, R.drawable.viewer_bkg_5, R.drawable.viewer_bkg_6, R.drawable.viewer_bkg_7,
            R.drawable.viewer_bkg_8 };

    /** 模板: 背景编号(-1 为纯色), 背景色, 字体色, 选择背景色, 批注背景色 */
    private static final int[][] TEMPLATES = {
            { 1, 0xfff7f3e8, 0xff2e2e2e, 0xff3584e4, 0x80f6d32d },
            { 2, 0xffe9dcc0, 0xff3d2b1f, 0xff865e3c, 0x80f6d32d },
            { 3, 0xff1c1c1e, 0xff7a7a7a, 0xff3d4f66, 0x80807020 },
            { -1, 0xfff7f3e8, 0xff2e2e2e, 0xff3584e4, 0x80f6d32d },
            { 5, 0xff2b3440, 0xffc0c8d0, 0xff5e81ac, 0x80a08030 },
            { 6, 0xffdfeaf5, 0xff1f2d3a, 0xff3584e4, 0x80f6d32d },
            { 7, 0xffe6e6e6, 0xff262626, 0xff3584e4, 0x80f6d32d },
            { 8, 0xff3b2f25, 0xffd8c8b0, 0xff8f6f4f, 0x80a08030 } };

    /** 用户主题在 THEME 表中的 id; 内置主题为负数 */
    public long id = -1;
    public String name = "";
    public TextBackground bkg = new TextBackground();
    public TextFont font = new TextFont();
    public HyperLinkTheme linkTheme = new HyperLinkTheme();
    public SelectionTheme selTheme = new SelectionTheme();
    /** 正文与屏幕边缘的距离(像素) */
    public Rect padding = new Rect(16, 16, 16, 16);
    /** 使用此主题时的屏幕亮度, 0 或以下表示不改变 */
    public int screenLight = 0;

    /**
     * 套用内置模板(编号 1 到 8): 只改变颜色和背景, 字体大小和页边距不变. 超出范围的编号使用模板 4(纯色).
     */
    public void setThemeTemplate(int template) {
        // Template 0, 9 or any other out-of-range number falls back to row 4, so id becomes -4.
        if (template < 1 || template > TEMPLATES.length) {
            template = 4;
        }
        int[] t = TEMPLATES[template - 1];
        // A positive first column selects built-in image n, so row 1 sets imgName to "res:1"; -1
        // clears the image so only bkColor is shown.
        if (t[0] > 0) {
            bkg.setBkImageRes(t[0]);
        } else {
            bkg.useImage = false;
            bkg.imgName = null;
        }
        bkg.bkColor = t[1];
        bkg.bkcFillMode = 0;
        font.color = t[2];
        selTheme.bkgColor = t[3];
        // The selection text color is the same for every template, so it is not stored in the
        // rows.
        selTheme.txtColor = 0xffffffff;
        selTheme.annoBkgColor = t[4];
        // Template 3 gives id -3, which keeps built-in themes apart from stored user themes.
        id = -template;
    }

    @Override
    public Object clone() {
        Theme t = new Theme();
        t.id = id;
        t.name = name;
        t.bkg = (TextBackground) bkg.clone();
        t.font = (TextFont) font.clone();
        t.linkTheme = (HyperLinkTheme) linkTheme.clone();
        t.selTheme = (SelectionTheme) selTheme.clone();
        // A null padding stays null in the copy; applyTheme and getTextArea in ViewerSetting both
        // handle that case.
        t.padding = padding == null ? null : new Rect(padding.left, padding.top, padding.right, padding.bottom);
        t.screenLight = screenLight;
        return t;
    }
}
