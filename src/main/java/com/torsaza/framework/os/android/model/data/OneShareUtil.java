/*
 * Plain holder for one share entry: title, description, link, image and platform.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * 一条分享内容配置（标题、描述、链接、图片）
 */
public class OneShareUtil {
    private String title;
    private String desc;
    private String link;
    private String imgUrl;
    /** 分享平台 */
    private String type;
}
