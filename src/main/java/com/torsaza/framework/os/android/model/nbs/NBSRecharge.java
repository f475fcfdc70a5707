/*
 * Holds one recharge: coins, yuan amount, channel, the server-assigned id, date and status.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * 一次充值记录
 */
public class NBSRecharge {
    /** 充值的书币数 */
    public int amount;
    /** 充值金额（元） */
    public double yuan;
    /** 充值渠道 */
    public String corp;
    /** 交易ID，提交成功后由服务器返回 */
    public String rechargeId;
    public String submitDate;
    public String status;
}
