package com.torsaza.framework.model.viewer;

/**
 * 页面中的超链接: 文字范围和目标
 */
public class HyperLink {
    public TextRange range = new TextRange();
    public String target;
    public boolean hasRead = false;

    public boolean in(long pos) {
        return range.in(pos);
    }

    /** 链接目标是图片 */
    public boolean includeImage() {
        if (target == null) {
            return false;
        }
        String t = target.toLowerCase();
        return t.endsWith(".jpg") || t.endsWith(".jpeg") || t.endsWith(".png") || t.endsWith(".gif")
                || t.endsWith(".bmp");
    }
}
