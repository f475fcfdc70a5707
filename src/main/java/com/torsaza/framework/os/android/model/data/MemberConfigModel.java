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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
