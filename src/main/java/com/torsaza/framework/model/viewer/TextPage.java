/*
 * Holds one laid-out page and works out where its lines are drawn. lineHeight gives each line's
 * height and enlarges title rows only on a chapter's first page. calcFirstLinePos centres the
 * block of rows inside the text area, and calcLastLinePos starts from that point and adds the
 * heights of the lines before the last one. Selection, links and annotations are set inside the
 * package and read through the getters.
 */
package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.viewer.config.ViewerSetting;

import java.util.ArrayList;

/**
 * 排好的一页: 行, 起止位置, 标题行, 选择范围, 链接, 批注
 */
public class TextPage {
    public ArrayList<TextLine> lines = new ArrayList<TextLine>();
    /** 页中第一个字符的位置 */
    public long beginPos;
    /** 页后第一个字符的位置 */
    public long endPos;
    /** 页面最多能放下的普通行数 */
    public int maxLineCount;
    /** 行的最大宽度(正文区域宽度) */
    public int maxLineWidth;
    /** 开头空行的结束序号; [emptyLineEnd, titleLineEnd) 为标题行 */
    public int emptyLineEnd;
    public int titleLineEnd;
    /** 第一行和最后一行的纵坐标, 朗读时使用 */
    public float startY;
    public float endY;
    public boolean isAdvertPage;

    /** 本页是否为章节(文件)的第一页 */
    boolean firstPage;
    /** 本页是否到了文件末尾 */
    boolean lastPage;
    TextRange selection;
    HyperLinks links;
    Annotations annotations;

    public boolean isFirstPage() {
        return firstPage;
    }

    public TextRange getSelection() {
        return selection;
    }

    public HyperLinks getLinks() {
        return links;
    }

    public Annotations getAnnotations() {
        return annotations;
    }

    /** 某一行的高度: 第一页的标题行为 1.5 倍 */
    public int lineHeight(int index, ViewerSetting setting) {
        int h = setting.txtTheme.font.getHeight();
        // Title rows are the range [emptyLineEnd, titleLineEnd). With a font height of 21, a title
        // row is 21*3/2 = 31, because integer division rounds down.
        if (firstPage && index >= emptyLineEnd && index < titleLineEnd) {
            return h * 3 / 2;
        }
        return h;
    }

    /**
     * 第一行的左上角. 行数不超过 maxLineCount 时, 各页的行在同一纵向网格上(空余的高度上下平分);
     * 自动滚屏时再减去滚动偏移.
     */
    public void calcFirstLinePos(Point pt, int lineCount, ViewerSetting setting) {
        Rect area = setting.getTextArea(false);
        int h = setting.txtTheme.font.getHeight();
        // Using at least maxLineCount keeps a short page on the same vertical grid as a full page,
        // instead of centring its fewer rows.
        int rows = Math.max(lineCount, maxLineCount);
        // The gap after the last row is not counted, so 10 rows of height 20 with a rowGap of 4
        // use 196 pixels.
        int used = rows * h - setting.txtTheme.font.rowGap;
        int top = area.top;
        // Centring happens only when space is left over. With an area height of 200 and 196 used,
        // top moves down by 2. When the rows overflow, the first line stays at area.top.
        if (used < area.height()) {
            top += (area.height() - used) / 2;
        }
        pt.x = area.left;
        pt.y = top;
        if (setting.txtSetting.isScrollPixelMode()) {
            pt.y -= setting.txtSetting.curRowOffset;
        }
    }

    public void calcFirstLinePos(Point pt, ViewerSetting setting) {
        calcFirstLinePos(pt, lines.size(), setting);
    }

    /**
     * 最后一行的左上角; withHeight 为 true 时为最后一行的底部
     */
    public void calcLastLinePos(Point pt, boolean withHeight, ViewerSetting setting) {
        calcFirstLinePos(pt, lines.size(), setting);
        int n = lines.size();
        // Heights are added for every line except the last, so pt ends at the top of the last
        // line. With no lines, pt stays at the first-line position.
        for (int i = 0; i < n - 1; i++) {
            pt.y += lineHeight(i, setting);
        }
        if (withHeight && n > 0) {
            // rowGap is subtracted to match calcFirstLinePos, which also leaves out the trailing
            // gap.
            pt.y += lineHeight(n - 1, setting) - setting.txtTheme.font.rowGap;
        }
    }
}
