/*
 * Carries the server's answer to a volume purchase. fromJSON fills the trade id, price, balance,
 * status and message from the keys tid, amt, ramt, st and ms. Missing numbers default to 0 and
 * missing strings to null.
 */
package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONObject;

/**
 * 购买书籍分卷的支付信息
 */
public class NBSBookPaymentInfo {
    /**
     * fromJSON never sets book or volume, so a caller has to attach them.
     */
    public NBSBookInfo book;
    public NBSBookVolume volume;
    /** 交易ID */
    public String tradeId;
    /** 价格（书币） */
    public int price;
    /** 账户余额（书币） */
    public int balance;
    /** 支付状态 */
    public String status;
    /** 服务器提示信息 */
    public String message;

    public NBSBookPaymentInfo() {
    }

    /**
     * 解析支付信息。对象为空时返回 null。
     */
    public static NBSBookPaymentInfo fromJSON(JSONObject jo) {
        if (jo == null || jo.length() <= 0) {
            return null;
        }
        NBSBookPaymentInfo info = new NBSBookPaymentInfo();
        info.tradeId = jo.optString("tid", null);
        info.price = jo.optInt("amt", 0);
        info.balance = jo.optInt("ramt", 0);
        info.status = jo.optString("st", null);
        info.message = jo.optString("ms", null);
        return info;
    }
}
