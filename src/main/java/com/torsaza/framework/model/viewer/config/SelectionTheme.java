/*
 * Colors for selected text, its background and annotation highlighting, as packed color ints.
 * clone copies the three fields into a new instance, which Theme.clone uses to give each copied
 * theme its own selection colors.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 选中文字和批注的颜色
 */
public class SelectionTheme implements Cloneable {
    public int txtColor = 0xffffffff;
    public int bkgColor = 0xff3584e4;
    public int annoBkgColor = 0x80f6d32d;

    @Override
    public Object clone() {
        SelectionTheme t = new SelectionTheme();
        t.txtColor = txtColor;
        t.bkgColor = bkgColor;
        t.annoBkgColor = annoBkgColor;
        return t;
    }
}
