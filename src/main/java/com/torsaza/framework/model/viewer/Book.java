package com.torsaza.framework.model.viewer;

/**
 * BOOKS 表的一行: 书的路径和最后阅读的 URLS 记录
 */
public class Book {
    public long id = -1;
    public String path;
    public long lastUrlId = -1;

    public boolean isValid() {
        return id > 0;
    }
}
