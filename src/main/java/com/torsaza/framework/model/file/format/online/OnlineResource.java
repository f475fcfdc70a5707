/*
 * One online book: fixed book fields plus a chapter list in which position equals chapter index.
 * The list grows on demand in setItem, and access to it is synchronized on the list itself, so
 * readers and writers on different threads see whole updates.
 */
package com.torsaza.framework.model.file.format.online;

import java.util.ArrayList;

/**
 * 一本在线书：书的标识、版权类型和章节表。章节表按章节序号存放，未取得的章节为 null。
 */
public class OnlineResource {
    /** 书 id */
    public String id;
    /** 书名 */
    public String name;
    /** 版权类型，3 为第三方图书 */
    public int cprs;
    /** 联通阅读的书 id */
    public String woid;
    public String cwoid;
    public String cwochid;
    /** 和阅读的书 id */
    public String heid;
    public String cheid;
    /** 是否支持整本下载 */
    public boolean supportEntireDownload;
    /** 整本下载的卷 id */
    public String wrvd;
    public String coverUrl;
    public String cv;
    public String coid;
    public String rwy;
    /** 连载状态和章节更新时间，加入云书架时随书保存 */
    public String es;
    public String updateTime;

    private int itemCount;
    private final ArrayList<OnlineResourceItem> items = new ArrayList<OnlineResourceItem>();

    /**
     * 章节总数：书的章节数与已知章节的最大序号 + 1 中较大者。
     */
    public int getItemCount() {
        // For example, with setItemCount(10) and a chapter set at index 14, the list size is 15
        // and 15 is returned.
        return Math.max(itemCount, items.size());
    }

    public void setItemCount(int count) {
        this.itemCount = count;
    }

    /**
     * @return 序号为 index 的章节，未取得或越界时为 null
     */
    public OnlineResourceItem getItem(long index) {
        // An index outside the list returns null, just like a gap that was never filled, so
        // callers cannot tell the two apart.
        synchronized (items) {
            if (index < 0 || index >= items.size()) {
                return null;
            }
            return items.get((int) index);
        }
    }

    /**
     * 按章节序号放入章节，同序号的旧章节被替换。
     */
    public void setItem(OnlineResourceItem item) {
        if (item == null || item.index < 0) {
            return;
        }
        synchronized (items) {
            // Chapters can arrive out of order: setting index 5 on an empty list first adds six
            // nulls, then fills slot 5.
            while (items.size() <= item.index) {
                items.add(null);
            }
            items.set(item.index, item);
        }
    }
}
