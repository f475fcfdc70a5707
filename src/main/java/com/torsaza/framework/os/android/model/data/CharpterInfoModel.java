package com.torsaza.framework.os.android.model.data;

/**
 * 沃阅读的一个章节
 */
public class CharpterInfoModel {
    private String chapterid;
    private String chaptertitle;
    /** 章节序号 */
    private int chapterseno;
    private String chapterallindex;
    private String volumeallindex;

    public String getChapterid() {
        return chapterid;
    }

    public void setChapterid(String chapterid) {
        this.chapterid = chapterid;
    }

    public String getChaptertitle() {
        return chaptertitle;
    }

    public void setChaptertitle(String chaptertitle) {
        this.chaptertitle = chaptertitle;
    }

    public int getChapterseno() {
        return chapterseno;
    }

    public void setChapterseno(int chapterseno) {
        this.chapterseno = chapterseno;
    }

    public String getChapterallindex() {
        return chapterallindex;
    }

    public void setChapterallindex(String chapterallindex) {
        this.chapterallindex = chapterallindex;
    }

    public String getVolumeallindex() {
        return volumeallindex;
    }

    public void setVolumeallindex(String volumeallindex) {
        this.volumeallindex = volumeallindex;
    }
}
