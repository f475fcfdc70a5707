/*
 * Holds ad and cloud-message entries as a plain ArrayList of NBSAdInfo with no behavior of its
 * own.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * 广告 / 云消息列表
 */
public class NBSAdInfoSet extends ArrayList<NBSAdInfo> {
    private static final long serialVersionUID = 1L;

    public NBSAdInfoSet() {
        super();
    }
}
