/*
 * Colours for text links, image links and clicked links, plus an underline flag.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 超链接颜色和下划线
 */
public class HyperLinkTheme implements Cloneable {
    public int txtLinkColor = 0xff1a5fb4;
    public int imgLinkColor = 0xff26a269;
    public int clickedLinkColor = 0xff813d9c;
    public boolean showUnderline = true;

    @Override
    public Object clone() {
        // Copies all four fields one by one into a new instance, so a field added later must also
        // be copied here.
        HyperLinkTheme t = new HyperLinkTheme();
        t.txtLinkColor = txtLinkColor;
        t.imgLinkColor = imgLinkColor;
        t.clickedLinkColor = clickedLinkColor;
        t.showUnderline = showUnderline;
        return t;
    }
}
