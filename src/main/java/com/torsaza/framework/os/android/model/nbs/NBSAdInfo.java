/*
 * Advert or cloud-message record whose type string is tested by the is* methods against the TYPE_
 * constants. Fields are public and can be set directly or through the full constructor.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * 找书城广告 / 云消息（分类推广、活动、书籍详情等）
 */
public class NBSAdInfo {
    /** 广告类型：书籍详情 */
    public static final String TYPE_BOOK_DETAIL = "bd";
    /** 广告类型：活动页 */
    public static final String TYPE_ACTIVITY = "act";
    /** 广告类型：专题订阅（频道） */
    public static final String TYPE_SPEC_SUB = "ss";
    /** 广告类型：网页广告 */
    public static final String TYPE_WEB_AD = "web";
    /** 广告类型：合作方页面 */
    public static final String TYPE_COOPERATION = "coop";
    /** 广告类型：促销活动 */
    public static final String TYPE_PROMOTION = "pro";
    /** 广告类型：专题 */
    public static final String TYPE_SUBJECT = "sub";

    public long id;
    /** 类型，见 TYPE_* 及分类页类型（hot、free、sale、bl、blr） */
    public String type;
    /** 显示的文字内容 */
    public String extra;
    /** 点击后打开的地址或参数（书籍ID、频道cv等） */
    public String goUrl;
    public String coverUrl;
    public String categoryName;
    public String startTime;
    public String endTime;
    public String updateTime;

    /**
     * Leaves id at 0 and every string null.
     */
    public NBSAdInfo() {
    }

    /**
     * Parameter order differs from field order: extra comes before type, and id sits between
     * categoryName and the three time strings. Check each argument's position when editing a call.
     */
    public NBSAdInfo(String extra, String type, String goUrl, String coverUrl, String categoryName, long id,
                     String startTime, String endTime, String updateTime) {
        this.extra = extra;
        this.type = type;
        this.goUrl = goUrl;
        this.coverUrl = coverUrl;
        this.categoryName = categoryName;
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.updateTime = updateTime;
    }

    /**
     * The comparison ignores case, so "BD" and "bd" both count as a book-detail advert; a null
     * type matches nothing.
     */
    private boolean isType(String t) {
        return type != null && type.equalsIgnoreCase(t);
    }

    public boolean isBookDetail() {
        return isType(TYPE_BOOK_DETAIL);
    }

    public boolean isActivity() {
        return isType(TYPE_ACTIVITY);
    }

    public boolean isSpecSub() {
        return isType(TYPE_SPEC_SUB);
    }

    public boolean isWebAD() {
        return isType(TYPE_WEB_AD);
    }

    public boolean isCooperation() {
        return isType(TYPE_COOPERATION);
    }

    public boolean isPromotion() {
        return isType(TYPE_PROMOTION);
    }

    public boolean isSubject() {
        return isType(TYPE_SUBJECT);
    }
}
