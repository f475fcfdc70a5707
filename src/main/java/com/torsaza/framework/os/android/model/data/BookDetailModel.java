/*
 * Holds one book's details: content index, title, chapter count, the first paid chapter, and the
 * volumes with their chapters as ChapterLstModel objects.
 */
package com.torsaza.framework.os.android.model.data;

import java.util.List;

/**
 * 沃阅读书籍详情接口的返回结果
 */
public class BookDetailModel {
    /** 书籍内容索引 */
    private String cntindex;
    private String cntname;
    /** 章节总数 */
    private int chapternum;
    /** 开始收费的章节序号 */
    private int beginchapter;
    /** 分卷及其章节 */
    private List<ChapterLstModel> chapterLst;

    public String getCntindex() {
        return cntindex;
    }

    public int getChapternum() {
        return chapternum;
    }

    public int getBeginchapter() {
        return beginchapter;
    }

    public List<ChapterLstModel> getChapterLst() {
        return chapterLst;
    }
}
