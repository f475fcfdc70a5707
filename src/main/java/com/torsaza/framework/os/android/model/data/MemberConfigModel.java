/*
 * One membership price tier: id, name, price, number of days and description, with no accessors.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * 包月会员的一档价格配置
 */
public class MemberConfigModel {
    private String id;
    private String name;
    /** 价格（书币） */
    private int price;
    /** 会员天数 */
    private int days;
    /** 说明 */
    private String desc;
}
