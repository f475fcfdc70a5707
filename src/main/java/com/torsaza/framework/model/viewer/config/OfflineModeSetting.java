package com.torsaza.framework.model.viewer.config;

/**
 * 线上书籍的离线阅读状态(运行时, 不保存)
 */
public class OfflineModeSetting {
    /** 当前打开的是线上书籍 */
    public boolean isinlineBook = false;
    /** 当前章节为离线阅读 */
    public boolean isoffline = false;
}
