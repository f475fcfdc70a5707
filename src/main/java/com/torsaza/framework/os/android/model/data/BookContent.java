/*
 * Holds one chapter-content response: a code, an inner code and a message whose meaning depends on
 * the code, all read through getters.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * 沃阅读章节内容接口的返回结果
 */
public class BookContent {
    /** 返回码，0 表示成功 */
    private String code;
    /** 内部返回码（如需重新获取 token） */
    private String innercode;
    /** 成功时为章节内容，失败时为错误描述 */
    private String message;

    public String getCode() {
        return code;
    }

    public String getInnercode() {
        return innercode;
    }

    public String getMessage() {
        return message;
    }
}
