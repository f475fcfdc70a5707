/*
 * Maps the two volume keys to the KEY_ values; by default volume up goes back a page and volume
 * down goes forward.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * 音量键的功能设置(文本和图片阅读共用同一套取值)
 */
public class KeyboardSetting {
    /** 不处理 */
    public static final int KEY_NONE = 0;
    /** 上一页 */
    public static final int KEY_PREV_PAGE = 1;
    /** 下一页 */
    public static final int KEY_NEXT_PAGE = 2;

    public int keyVolUp = KEY_PREV_PAGE;
    public int keyVolDown = KEY_NEXT_PAGE;
}
