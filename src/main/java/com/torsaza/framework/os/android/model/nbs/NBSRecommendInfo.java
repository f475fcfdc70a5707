/*
 * Holds one recommended item, such as a topic or a book list. The constructor sets all eight
 * fields as given.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * 推荐项（专题、推荐书单等）
 */
public class NBSRecommendInfo {
    /** 推荐参数 cv */
    public String cv;
    public String name;
    /** 简介 */
    public String summary;
    /** 发布时间 */
    public String publishTime;
    /** 来源 */
    public String source;
    public String iconUrl;
    /** 排序号 */
    public int order;
    /** 标记 */
    public int sign;

    /**
     * Values are stored without checks, so null strings and any order or sign number pass through
     * unchanged.
     */
    public NBSRecommendInfo(String cv, String name, String summary, String publishTime, String source,
                            String iconUrl, int order, int sign) {
        this.cv = cv;
        this.name = name;
        this.summary = summary;
        this.publishTime = publishTime;
        this.source = source;
        this.iconUrl = iconUrl;
        this.order = order;
        this.sign = sign;
    }
}
