package com.torsaza.framework.model.viewer;

import java.util.ArrayList;

/**
 * 一页中的超链接
 */
public class HyperLinks {
    private final ArrayList<HyperLink> items = new ArrayList<HyperLink>();

    /**
     * 包含该位置的链接, 没有时返回 null
     */
    public HyperLink intersect(long pos) {
        for (HyperLink l : items) {
            if (l.in(pos)) {
                return l;
            }
        }
        return null;
    }
}
