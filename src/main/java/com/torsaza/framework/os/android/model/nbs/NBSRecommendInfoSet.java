/*
 * Collects NBSRecommendInfo entries in an ArrayList with no behavior of its own.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * 推荐列表
 */
public class NBSRecommendInfoSet extends ArrayList<NBSRecommendInfo> {
    private static final long serialVersionUID = 1L;

    public NBSRecommendInfoSet() {
        super();
    }
}
