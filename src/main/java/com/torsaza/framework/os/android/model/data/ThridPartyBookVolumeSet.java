/*
 * Pairs a cached NBSBookVolumeSet with a chapter count. The count is set separately and is not
 * derived from the list, so callers must keep the two consistent.
 */
package com.torsaza.framework.os.android.model.data;

import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;

/**
 * 第三方图书的章节列表缓存及章节总数
 */
public class ThridPartyBookVolumeSet {
    private NBSBookVolumeSet bookVolumList;
    /** 章节总数 */
    private int num;

    public ThridPartyBookVolumeSet() {
    }

    public void SetBookVolumLists(NBSBookVolumeSet bookVolumList) {
        this.bookVolumList = bookVolumList;
    }

    public NBSBookVolumeSet getBookVolumList() {
        return bookVolumList;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
