/*
 * Holds one category or ranking entry for display. The constructor sets all five fields as given,
 * with no parsing or checks.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * 书籍分类 / 排行项
 */
public class NBSCategoryInfo {
    public String name;
    /** 副标题（如该分类下的书名或书籍数量说明） */
    public String subTitle;
    /** 分类参数 cv */
    public String cv;
    public String iconUrl;
    /** 书籍数量 */
    public int bookCount;

    public NBSCategoryInfo(String name, String subTitle, String cv, String iconUrl, int bookCount) {
        this.name = name;
        this.subTitle = subTitle;
        this.cv = cv;
        this.iconUrl = iconUrl;
        this.bookCount = bookCount;
    }
}
