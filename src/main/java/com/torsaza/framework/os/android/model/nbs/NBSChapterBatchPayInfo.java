/*
 * Reads the server's reply to a batch chapter purchase into status, message, amount, balance,
 * chapter count and payment mode id. Absent numbers become 0 and absent strings become null.
 */
package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONObject;

/**
 * 批量购买章节时服务器返回的支付信息（含 st 状态）
 */
public class NBSChapterBatchPayInfo {
    /** 支付状态 */
    public String status;
    /** 提示信息 */
    public String message;
    /** 应付书币 */
    public int amount;
    /** 账户余额 */
    public int balance;
    /** 章节数 */
    public int count;
    /** 支付方式ID */
    public String payModeId;

    /**
     * 解析批量支付信息，对象为 null 时返回 null。
     */
    public static NBSChapterBatchPayInfo fromJSON(JSONObject jo) {
        // Unlike NBSBookPaymentInfo.fromJSON, this does not reject an empty object; it yields an
        // info with every field at its default.
        if (jo == null) {
            return null;
        }
        NBSChapterBatchPayInfo info = new NBSChapterBatchPayInfo();
        info.status = jo.optString("st", null);
        info.message = jo.optString("ms", null);
        info.amount = jo.optInt("amt", 0);
        info.balance = jo.optInt("ramt", 0);
        info.count = jo.optInt("rgc", 0);
        info.payModeId = jo.optString("pmid", null);
        return info;
    }
}
