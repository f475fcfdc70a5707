/*
 * Chapter-content response that extends the login configuration. One object can carry the text,
 * the purchase details (display name, chapter, price, buy address) and the login fields inherited
 * from HeReaderConfigInfo.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * 和阅读章节内容。未登录时只带登录配置，收费章节带购买信息（showName）。
 */
public class HeBookContent extends HeReaderConfigInfo {
    /** 章节内容 */
    private String content;
    /** 购买提示中显示的名称 */
    private String showName;
    private String chapterName;
    /** 价格说明 */
    private String price;
    /** 购买地址 */
    private String buyUrl;

    public String getContent() {
        return content;
    }

    public String getShowName() {
        return showName;
    }

    public String getChapterName() {
        return chapterName;
    }

    public String getPrice() {
        return price;
    }

    public String getBuyUrl() {
        return buyUrl;
    }
}
