package com.torsaza.framework.os.android.net.recharge;

/**
 * 一个可用的充值渠道（ApplicationInfo.payChannelConfig 登记到 AppManager），例如 9 微信，10 支付宝。
 */
public class PayChannal {
    /** 渠道 id，与 PayInfo.channalId 相同 */
    public int channalId;

    public PayChannal(int channalId) {
        this.channalId = channalId;
    }
}
