package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.viewer.config.ViewerSetting;

/**
 * 文本页面的绘制器: 测量字符宽度, 把 TextPage 画到 IDisplay 上. 每个 TextDocument 使用原型的一个 clone.
 */
public interface ITextDocumentRender extends Cloneable {
    /** 按设置准备字体环境, 之后 getWidth 的结果对应这套设置 */
    void iniFontEnv(ViewerSetting setting);

    void restoreFontEnv(ViewerSetting setting);

    /** 字符的宽度(像素) */
    byte getWidth(char c);

    void draw(IDisplay display, IDocument document, Rect physicalBound, Rect logicalBound);

    void clearBkImageCache();

    Object clone();
}
