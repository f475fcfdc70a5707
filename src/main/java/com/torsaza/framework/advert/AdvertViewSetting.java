/*
 * Plain holder filled by AdvertDisplayManager.extractViewSetting and read by AdvertLayoutCreator
 * for the text colours and, through setAdViewBackground, for the page background.
 */
package com.torsaza.framework.advert;

import com.torsaza.framework.model.viewer.config.TextBackground;

/**
 * 绘制阅读器中广告页用的颜色和背景，取自当前阅读主题（AdvertDisplayManager.extractViewSetting）。
 */
public class AdvertViewSetting {
    /** 正文文字颜色 */
    public int mFontColor;
    /** 标题颜色 */
    public int mTitleColor;
    /** 阅读背景 */
    public TextBackground mTextBackground;
    /** 背景图片序号（从 1 开始），-1 表示没有图片 */
    public int mBgResourceId = -1;
    /** 没有背景图片时的背景色 */
    public int mBgColorId;

    public AdvertViewSetting() {
    }
}
