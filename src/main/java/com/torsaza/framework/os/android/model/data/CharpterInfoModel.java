/*
 * One chapter of a volume: its id, title, sequence number, and index strings for the chapter and
 * its enclosing volume, exposed through getters.
 */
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

    public String getChaptertitle() {
        return chaptertitle;
    }

    public int getChapterseno() {
        return chapterseno;
    }

    public String getChapterallindex() {
        return chapterallindex;
    }

    public String getVolumeallindex() {
        return volumeallindex;
    }
}
