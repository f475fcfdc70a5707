package com.torsaza.framework.model.viewer;

/**
 * 批注: 一段文字的范围, 颜色和说明
 */
public class Annotation {
    public TextRange range = new TextRange();
    /** 0 表示使用主题的批注颜色 */
    public int color = 0;
    public String desc = "";

    public Annotation() {
    }

    public Annotation(long begin, long end, String desc) {
        range.set(begin, end);
        this.desc = desc;
    }

    public boolean in(long pos) {
        return range.in(pos);
    }

    public boolean useThemeAnnoColor() {
        return color == 0;
    }
}
