package com.torsaza.framework.model.viewer.config;

/**
 * 排版设置: 首行缩进, 断词, 竖排, 简繁转换
 */
public class TextTypeset {
    /** 段首缩进两个字 */
    public boolean isFirstLineIndent = true;
    /** 合并多余的空行(智能回车) */
    public boolean isSmartEnter = true;
    public boolean isVertical = false;
    /** 英文单词不在行尾断开 */
    public boolean isWordBreak = true;
    /** 段首空白压缩: 0 保留, 大于 0 时段首空白全部去掉 */
    public int zipBlankCount = 1;
    /** 0 不转换, 1 简转繁, 2 繁转简 */
    public int chineseCovertMode = 0;

    public void setDefault() {
        isFirstLineIndent = true;
        isSmartEnter = true;
        isVertical = false;
        isWordBreak = true;
        zipBlankCount = 1;
        chineseCovertMode = 0;
    }
}
