/*
 * Chapter-list response whose message field carries the volumes, not text.
 */
package com.torsaza.framework.os.android.model.data;

import java.util.List;

/**
 * 沃阅读章节列表接口的返回结果
 */
public class ChapterList {
    private String code;
    /** 分卷列表 */
    private List<ChapterLstModel> message;

    public List<ChapterLstModel> getMessage() {
        return message;
    }
}
