/*
 * Holds the user's default payment configuration, read from a JSON object whose fields match those
 * used when registering fast pay.
 */
package com.torsaza.framework.os.android.net.recharge;

import org.json.JSONObject;

/**
 * 用户的默认充值配置（getpayconfig），与快捷支付登记（submituserpaychannel）用的字段相同。
 */
public class RechargeInfo {
    /** 是否已开通快捷支付 */
    public boolean isFastPay;
    /** 充值配置 id */
    public String pcid;
    /** 支付类型 id */
    public String tid;
    /** 支付渠道子类 id */
    public String pscid;
    /** 第三方支付渠道 id */
    public String tpcid;

    public RechargeInfo() {
    }

    /** 缺少的项保持默认值 */
    public static RechargeInfo fromJSON(JSONObject jo) {
        RechargeInfo info = new RechargeInfo();
        // A null object still gives a non-null RechargeInfo, with isFastPay false and every id
        // null.
        if (jo == null) {
            return info;
        }
        // Only the value 1 turns fast pay on. A missing "f" or any other number leaves it false.
        info.isFastPay = jo.optInt("f", 0) == 1;
        info.pcid = jo.optString("pcid", null);
        info.tid = jo.optString("tid", null);
        info.pscid = jo.optString("pscid", null);
        info.tpcid = jo.optString("tpcid", null);
        return info;
    }
}
