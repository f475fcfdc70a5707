/*
 * Holds a bookstore user's profile, membership, sign-in and balance values as plain fields, and
 * keeps the server's raw profile text in jsonData.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * 找书城用户资料
 */
public class NBSUserInfo {
    /** 用户名 */
    public String name;
    public String password;
    /** 昵称 */
    public String nickName;
    /** 头像地址 */
    public String avatar;
    public String email;
    public String sex;
    public String mobile;
    /** 是否已绑定手机：1 已绑定 */
    public int bindmod;
    /** 会员等级 */
    public String vip;
    /** 会员剩余天数 */
    public int vipday;
    /** 会员到期时间 */
    public String memberUnuselessTime;
    /** 今日是否已签到 */
    public int isSign;
    /** 账户书币余额 */
    public String unValue;
    /** 现金余额 */
    public int cashBalance;
    /** 赠券余额 */
    public int couponBalance;
    /** 注册时间 */
    public String userRegesterTime;
    /** 资料最后修改时间 */
    public String userInfoModifiedTime;
    /** 服务器返回的原始资料（JSON） */
    public String jsonData;

    /**
     * Nothing is parsed here; every field stays null or 0 until a caller fills it.
     */
    public NBSUserInfo() {
    }
}
