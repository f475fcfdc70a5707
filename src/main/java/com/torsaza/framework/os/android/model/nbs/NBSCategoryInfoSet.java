/*
 * Collects NBSCategoryInfo entries in an ArrayList that adds no behavior of its own.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * 书籍分类 / 排行列表
 */
public class NBSCategoryInfoSet extends ArrayList<NBSCategoryInfo> {
    private static final long serialVersionUID = 1L;

    public NBSCategoryInfoSet() {
        super();
    }
}
