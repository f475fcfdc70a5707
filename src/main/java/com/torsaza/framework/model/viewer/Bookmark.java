package com.torsaza.framework.model.viewer;

import java.io.Serializable;

/**
 * 书签: 文字位置和阅读进度
 */
public class Bookmark implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 字符在文件中的位置 */
    public long txtPos = 0;
    /** 阅读进度(0-100) */
    public float percent = 0;

    public Bookmark() {
    }

    public Bookmark(long txtPos, float percent) {
        this.txtPos = txtPos;
        this.percent = percent;
    }
}
