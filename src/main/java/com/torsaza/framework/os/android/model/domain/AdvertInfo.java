/*
 * Advert record from the ad server: type, order, titles, image and target addresses, and an
 * optional image list. Most fields go through getters and setters. The icon address, page interval
 * and position are public fields read directly.
 */
package com.torsaza.framework.os.android.model.domain;

import java.util.List;

/**
 * 广告服务器返回的一条广告
 */
public class AdvertInfo {
    /** 广告类型，如 "1" 下载应用，"11" 书籍详情，"12" 推荐页，"13" 网页 */
    private String iAdvType;
    /** 排序 */
    private String iOrder;
    /** 主标题 */
    private String vcFstTitle;
    /** 副标题 */
    private String vcSecTitle;
    /** 图片地址（下载类广告为安装包地址） */
    private String vcImgUrl;
    /** 点击后打开的地址 */
    private String vcGoUrl;
    /** 多图广告的图片列表 */
    private List<AdvertImg> vcImgUrllist;
    /** 图标地址 */
    public String vcIconUrl;
    /** 展示频率：每隔多少页显示一次 */
    public String pages;
    /** 显示位置 */
    public int where;

    /**
     * Type and order are strings, so compare them as text, for example "11", not as numbers.
     */
    public String getiAdvType() {
        return iAdvType;
    }

    public void setiAdvType(String iAdvType) {
        this.iAdvType = iAdvType;
    }

    public String getiOrder() {
        return iOrder;
    }

    public void setiOrder(String iOrder) {
        this.iOrder = iOrder;
    }

    public String getVcFstTitle() {
        return vcFstTitle;
    }

    public void setVcFstTitle(String vcFstTitle) {
        this.vcFstTitle = vcFstTitle;
    }

    public String getVcSecTitle() {
        return vcSecTitle;
    }

    public void setVcSecTitle(String vcSecTitle) {
        this.vcSecTitle = vcSecTitle;
    }

    public String getVcImgUrl() {
        return vcImgUrl;
    }

    public void setVcImgUrl(String vcImgUrl) {
        this.vcImgUrl = vcImgUrl;
    }

    public String getVcGoUrl() {
        return vcGoUrl;
    }

    /**
     * Returns the stored list itself, so changes made through it change this advert; it is null
     * when no list was set.
     */
    public List<AdvertImg> getVcImgUrllist() {
        return vcImgUrllist;
    }
}
