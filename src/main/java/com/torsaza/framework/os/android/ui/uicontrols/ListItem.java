package com.torsaza.framework.os.android.ui.uicontrols;

import android.graphics.drawable.Drawable;

/**
 * One row of a BookList or of the shelf: what the row shows plus a tag for the caller's own data
 * (a BookUrl on the shelf, a Theme on the theme page, a label text on chapter pages).
 */
public class ListItem {

    public Drawable cover;
    /** 封面地址，非空时由 WebImageView 加载 */
    public String coverUrl;
    public String title;
    public String detail;
    public String demo;
    /** 带格式的文字，非空时代替对应的纯文字 */
    public CharSequence spanTitle;
    public CharSequence spanDetail;
    public CharSequence spanDemo;
    /** 书签/选中标记 */
    public boolean showBm;
    public int percent;
    public Object tag;
    /** 书架状态位：0x01 KOT，0x02 已更新，0x08 apk，0x10 可离线阅读 */
    public int type;
    /** 书架行的布局类型 */
    public int itemType;
    public int bubbleStyle;
    public String extName;
    public boolean isCloud;

    public ListItem() {
    }

    /**
     * A shelf row: cover, title without extension, state bits, the record and its extension.
     */
    public ListItem(Drawable cover, String title, int type, Object tag, String extName) {
        this.cover = cover;
        this.title = title;
        this.type = type;
        this.tag = tag;
        this.extName = extName;
    }

    public ListItem(String demo, String title, Drawable cover, String detail, boolean showBm,
                    int percent, Object tag) {
        this.demo = demo;
        this.title = title;
        this.cover = cover;
        this.detail = detail;
        this.showBm = showBm;
        this.percent = percent;
        this.tag = tag;
    }

    public void setCloud(boolean isCloud) {
        this.isCloud = isCloud;
    }

    /**
     * Removes line breaks from the title, so "第一\r\n章" shows as "第一章" on one row.
     */
    public void deleteEnter() {
        if (title != null) {
            title = title.replace("\r", "").replace("\n", "");
        }
    }
}
