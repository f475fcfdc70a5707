/*
 * Account data returned after the SMS login check; only the phone number has a getter.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * 和阅读短信登录校验后返回的个人空间数据
 */
public class MySpaceData {
    /** 手机号 */
    private String msisdn;
    private String nickName;
    /** 登录状态 */
    private String loginStatus;

    public String getMsisdn() {
        return msisdn;
    }
}
