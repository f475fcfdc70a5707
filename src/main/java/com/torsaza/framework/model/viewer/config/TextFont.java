/*
 * Font settings for text reading; clone builds an independent copy so ViewerSetting.applyTheme can
 * carry the current font into another theme. name holds either a system font name or
 * FONT_FILE_PREFIX followed by a font file path.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 阅读字体: 名称, 大小, 颜色, 行列间距, 粗体, 阴影, 渲染质量
 */
public class TextFont implements Cloneable {
    /** 非系统字体的名称以此开头, 后面是字体文件的路径 */
    public static final String FONT_FILE_PREFIX = "file://";

    public String name = "";
    public int size = 20;
    public int color = 0xff2e2e2e;
    public int colGap = 0;
    public int rowGap = 10;
    public boolean isBold = false;
    public boolean withShadow = false;
    public boolean isAntiFlicker = false;
    /** 2 表示抗锯齿 */
    public int renderQuality = 2;

    /** 一行所占的高度: 字体大小加行间距 */
    public int getHeight() {
        // With the defaults a line takes 20 + 10 = 30 pixels.
        return size + rowGap;
    }

    public boolean isSystemFont() {
        // A null or empty name counts as a system font.
        return name == null || !name.startsWith(FONT_FILE_PREFIX);
    }

    @Override
    public Object clone() {
        TextFont f = new TextFont();
        f.name = name;
        f.size = size;
        f.color = color;
        f.colGap = colGap;
        f.rowGap = rowGap;
        f.isBold = isBold;
        f.withShadow = withShadow;
        f.isAntiFlicker = isAntiFlicker;
        f.renderQuality = renderQuality;
        return f;
    }
}
