/*
 * Holds the sign-in activity status returned for a user, as plain fields filled by the caller.
 */
package com.torsaza.framework.os.android.net.util;

/**
 * 签到活动信息
 */
public class SignInInfo {
    /** 是否已签到（非0为已签到） */
    public int issn;
    /** 注册时间 */
    public String registerTime;
    public String famt;
    public String ibk;
    public String ibkm;
    /** 微信分享积分 */
    public String wxscore;
}
