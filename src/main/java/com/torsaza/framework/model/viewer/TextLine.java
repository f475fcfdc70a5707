/*
 * Holds one laid-out line as three parallel arrays for character, file position and width, with
 * size counting the filled slots. add appends to all three arrays at the same index, removeLast
 * drops trailing entries by shrinking size, and textWidth sums the widths of the filled part.
 */
package com.torsaza.framework.model.viewer;

/**
 * 排好的一行文字: 字符, 每个字符在文件中的位置(缩进等补充字符为 -1)和宽度, 字间距
 */
public class TextLine {
    public char[] text;
    public long[] textPos;
    public int[] charWidth;
    /** 字符个数 */
    public int size;
    /** 两端对齐时每个字符后面加的间距 */
    public float wordGap;
    public boolean isParagFirstLine;
    /** 章节标题行, 按 1.5 倍大小绘制 */
    public boolean isTitleLine;
    /** 行中第一个正文字符的位置 */
    public long beginPos;
    /** 行后第一个字符的位置 */
    public long endPos;

    public TextLine(int capacity) {
        text = new char[capacity];
        textPos = new long[capacity];
        charWidth = new int[capacity];
    }

    void add(char c, long pos, int width) {
        if (size == text.length) {
            // Capacity doubles, with a floor of 8 so that a zero-capacity line can still grow: 0
            // becomes 8 and 8 becomes 16. All three arrays are copied so that their indexes stay
            // aligned.
            int n = Math.max(8, size * 2);
            char[] t = new char[n];
            long[] p = new long[n];
            int[] w = new int[n];
            System.arraycopy(text, 0, t, 0, size);
            System.arraycopy(textPos, 0, p, 0, size);
            System.arraycopy(charWidth, 0, w, 0, size);
            text = t;
            textPos = p;
            charWidth = w;
        }
        text[size] = c;
        textPos[size] = pos;
        charWidth[size] = width;
        size++;
    }

    void removeLast(int count) {
        // Only size is lowered, and later add calls overwrite the old slots. Asking to remove more
        // than size clamps it to 0.
        size = Math.max(0, size - count);
    }

    /** 字符宽度之和(不含字间距) */
    public int textWidth() {
        int w = 0;
        // The loop stops at size, so slots left behind by removeLast are ignored, and wordGap is
        // not added.
        for (int i = 0; i < size; i++) {
            w += charWidth[i];
        }
        return w;
    }
}
