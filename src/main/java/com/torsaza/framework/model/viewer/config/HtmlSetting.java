/*
 * Display options for web-page documents, whose field defaults setDefault restores in place.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 网页(HTML/EPUB)文档的显示设置
 */
public class HtmlSetting {
    public boolean autoFitScreenWidth = true;
    public boolean blockNetworkImage = false;
    public boolean isTextMode = false;
    public boolean showZoomInControls = false;
    /** 缩放比例(百分比) */
    public int scale = 100;

    /**
     * These values repeat the field initializers, so both places must change together.
     */
    public void setDefault() {
        autoFitScreenWidth = true;
        blockNetworkImage = false;
        isTextMode = false;
        showZoomInControls = false;
        scale = 100;
    }
}
