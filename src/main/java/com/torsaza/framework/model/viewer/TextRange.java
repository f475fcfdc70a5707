/*
 * A half-open range of file positions whose constructor and set swap the ends when they are given
 * in reverse order.
 */
package com.torsaza.framework.model.viewer;

/**
 * 文字范围 [begin, end), 位置为字符在文件中的序号
 */
public class TextRange {
    public long begin;
    public long end;

    public TextRange() {
    }

    public TextRange(long begin, long end) {
        set(begin, end);
    }

    /** 两端会按大小排好 */
    public void set(long begin, long end) {
        this.begin = Math.min(begin, end);
        this.end = Math.max(begin, end);
    }

    public boolean in(long pos) {
        // end is excluded, so [3, 5) holds only 3 and 4.
        return pos >= begin && pos < end;
    }

    public boolean isEmpty() {
        // The fields are public, so end can fall below begin when the fields are assigned
        // directly.
        return end <= begin;
    }
}
