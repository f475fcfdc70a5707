package com.torsaza.framework.os.android.model.data;

import java.util.List;

/**
 * 沃阅读的一个分卷及其章节
 */
public class ChapterLstModel {
    private String volumeallindex;
    private String volumename;
    private List<CharpterInfoModel> charpterinfo;

    public String getVolumeallindex() {
        return volumeallindex;
    }

    public void setVolumeallindex(String volumeallindex) {
        this.volumeallindex = volumeallindex;
    }

    public String getVolumename() {
        return volumename;
    }

    public void setVolumename(String volumename) {
        this.volumename = volumename;
    }

    public List<CharpterInfoModel> getCharpterinfo() {
        return charpterinfo;
    }

    public void setCharpterinfo(List<CharpterInfoModel> charpterinfo) {
        this.charpterinfo = charpterinfo;
    }
}
