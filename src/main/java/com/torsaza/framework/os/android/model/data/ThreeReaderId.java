/*
 * Two public channel ids, one for each third-party reader, readable directly or through getters.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * 第三方阅读器（沃阅读 / 和阅读）的渠道ID
 */
public class ThreeReaderId {
    public String woid;
    public String heid;

    public String getWoid() {
        return woid;
    }

    public String getHeid() {
        return heid;
    }
}
