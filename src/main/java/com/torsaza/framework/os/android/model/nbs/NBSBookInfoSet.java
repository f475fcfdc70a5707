/*
 * Holds one page of books. A negative capacity is raised to 0 because ArrayList rejects negative
 * sizes; for example, -5 becomes 0.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * 书籍信息列表（一页）
 */
public class NBSBookInfoSet extends ArrayList<NBSBookInfo> {
    private static final long serialVersionUID = 1L;

    public NBSBookInfoSet(int capacity) {
        super(Math.max(capacity, 0));
    }
}
