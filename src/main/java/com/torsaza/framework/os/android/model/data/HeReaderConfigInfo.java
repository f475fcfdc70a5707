/*
 * Read-only holder for SMS login settings: the receiving number, the message text, a check
 * parameter and the address to open after login. HeBookContent inherits these fields.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * 和阅读登录配置（短信登录用的号码、内容及校验参数）
 */
public class HeReaderConfigInfo {
    /** 短信登录的接收号码 */
    private String smsNumber;
    /** 短信登录的内容 */
    private String smsContent;
    /** 登录校验参数 */
    private String rm;
    /** 登录成功后的跳转地址 */
    private String redirect_uri;

    public String getSmsNumber() {
        return smsNumber;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public String getRm() {
        return rm;
    }

    public String getRedirect_uri() {
        return redirect_uri;
    }
}
