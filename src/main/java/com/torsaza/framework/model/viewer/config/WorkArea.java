/*
 * Four extra page margins that getTextArea in ViewerSetting adds to the theme padding.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 工作区的页边距(像素): 0 为上/左, 1 为下/右
 */
public class WorkArea {
    public int pageVGap0 = 0;
    public int pageVGap1 = 0;
    public int pageHGap0 = 0;
    public int pageHGap1 = 0;
}
