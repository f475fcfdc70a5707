/*
 * Four plugin switches, all enabled by default.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 插件开关
 */
public class PluginSetting {
    public boolean pdfIsEnable = true;
    public boolean comicIsEnable = true;
    public boolean mxIsEnable = true;
    public boolean voiceIsEnable = true;
}
