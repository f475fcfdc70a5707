package com.torsaza.framework.os.android.vicereading;

/**
 * 朗读的一段文字及其在文件中的位置。
 */
public class ReadingParagraph {
    /** 段落文字 */
    public String text;
    /** 段首在文件中的位置 */
    public long beginPos;
    /** 段尾在文件中的位置 */
    public long endPos;

    public ReadingParagraph(String text, long beginPos, long endPos) {
        this.text = text;
        this.beginPos = beginPos;
        this.endPos = endPos;
    }
}
