/*
 * Collects NBSRecharge entries in an ArrayList with no behavior of its own.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * 充值记录列表
 */
public class NBSRechargeSet extends ArrayList<NBSRecharge> {
    private static final long serialVersionUID = 1L;

    public NBSRechargeSet() {
        super();
    }
}
