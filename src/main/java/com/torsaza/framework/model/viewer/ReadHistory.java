/*
 * Keeps an ordered list of opened books, with the newest entry last. Adding a book first removes
 * an earlier entry that matches it, so a book appears at most once per add.
 */
package com.torsaza.framework.model.viewer;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读历史: 打开过的文件, 最近读的在最后
 */
public class ReadHistory {
    public List<BookUrl> records = new ArrayList<BookUrl>();

    /**
     * 加到最后; 同一文件(或同一网络书)的旧记录先去掉
     */
    public void add(BookUrl url) {
        if (url == null) {
            return;
        }
        // Only the first matching entry is removed; the new object is then appended, so the newest
        // metadata replaces the old.
        BookUrl old = find(url);
        if (old != null) {
            records.remove(old);
        }
        records.add(url);
    }

    public void clear() {
        records.clear();
    }

    /**
     * 同一路径(不分大小写)或同一网络书号的记录, 没有时返回 null
     */
    public BookUrl find(BookUrl url) {
        if (url == null) {
            return null;
        }
        for (BookUrl r : records) {
            // Identity is checked first, so an entry with neither a path nor a positive net id is
            // still found when the same object is added again.
            if (r == url) {
                return r;
            }
            if (url.url != null && r.url != null && url.url.equalsIgnoreCase(r.url)) {
                return r;
            }
            // Net ids of zero or below never match, so only online books with a real id merge
            // across different paths.
            if (url.netBookId > 0 && r.netBookId == url.netBookId) {
                return r;
            }
        }
        return null;
    }

    public BookUrl get(int index) {
        return records.get(index);
    }

    /** 最近读的记录, 没有时返回 null */
    public BookUrl getRecent() {
        return records.isEmpty() ? null : records.get(records.size() - 1);
    }

    public int size() {
        return records.size();
    }
}
