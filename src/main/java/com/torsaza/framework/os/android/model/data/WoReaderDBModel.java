/*
 * Database row for a third-party book: the content index, the chapter and volume indexes and
 * sequence number of the first chapter, and the first paid chapter, all held in public fields.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * 本地数据库中保存的沃阅读书籍记录（首章位置及开始收费章节）
 */
public class WoReaderDBModel {
    public String cntindex;
    public String chapterallindex;
    public String volumeallindex;
    public long chapterseno;
    /** 开始收费的章节序号 */
    public long begincharpter;

    public WoReaderDBModel() {
    }

    /**
     * begincharpter comes in as an int and is widened to long.
     */
    public WoReaderDBModel(String cntindex, String chapterallindex, String volumeallindex, long chapterseno,
                           int begincharpter) {
        this.cntindex = cntindex;
        this.chapterallindex = chapterallindex;
        this.volumeallindex = volumeallindex;
        this.chapterseno = chapterseno;
        this.begincharpter = begincharpter;
    }

    public long getBegincharpter() {
        return begincharpter;
    }
}
