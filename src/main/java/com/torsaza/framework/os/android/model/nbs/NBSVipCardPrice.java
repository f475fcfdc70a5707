package com.torsaza.framework.os.android.model.nbs;

/**
 * 包月（VIP）卡价格项
 */
public class NBSVipCardPrice {
    /** 活动ID */
    public String atid;
    /** 支付方式ID */
    public String pmid;
    /** 名称 */
    public String pnm;
}
