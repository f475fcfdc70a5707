/*
 * One volume with its index, its name and its chapters as CharpterInfoModel objects.
 */
package com.torsaza.framework.os.android.model.data;

import java.util.List;

/**
 * 沃阅读的一个分卷及其章节
 */
public class ChapterLstModel {
    private String volumeallindex;
    private String volumename;
    private List<CharpterInfoModel> charpterinfo;

    public List<CharpterInfoModel> getCharpterinfo() {
        return charpterinfo;
    }
}
