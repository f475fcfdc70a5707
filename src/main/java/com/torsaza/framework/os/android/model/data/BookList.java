/*
 * Holds one page of a book's table of contents: the book's id and name, the total chapter count,
 * and this page's chapters as Chapter objects with id, name and a free flag.
 */
package com.torsaza.framework.os.android.model.data;

import java.util.List;

/**
 * 和阅读书籍目录（一页章节）
 */
public class BookList {
    private String bookId;
    private String bookName;
    /** 章节总数 */
    private int totalCount;
    /**
     * Covers one page, so it may hold fewer entries than totalCount.
     */
    private List<Chapter> chapterList;

    /** 目录中的一个章节 */
    public static class Chapter {
        private String chapterId;
        private String chapterName;
        /** 是否免费：1 免费 */
        private int isFree;

        public String getChapterId() {
            return chapterId;
        }

        public String getChapterName() {
            return chapterName;
        }

        public int getIsFree() {
            return isFree;
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<Chapter> getChapterList() {
        return chapterList;
    }
}
