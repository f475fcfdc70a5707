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

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(String loginStatus) {
        this.loginStatus = loginStatus;
    }
}
