package com.torsaza.framework.model.viewer.config;

/**
 * 图片阅读设置: 打开方式, 对齐方式, 保持缩放
 */
public class PicNormalSetting {
    /** 打开方式: 0 原始大小, 1 适合屏幕, 2 适合宽度, 3 适合高度 */
    public byte picOpenMode = 1;
    /** 对齐方式: 0 居中, 1 左上, 2 右上 */
    public byte picAlignMode = 0;
    public boolean keepLastZoomScale = false;
}
