/*
 * One advert image: its address and size; only the address has a getter.
 */
package com.torsaza.framework.os.android.model.domain;

/**
 * 广告中的一张图片
 */
public class AdvertImg {
    private String imgUrl;
    private int width;
    private int height;

    public String getImgUrl() {
        return imgUrl;
    }
}
