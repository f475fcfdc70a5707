/*
 * Turns the payment page's JSON into a PayInfo and forwards a request to close a fast-pay binding
 * to the NBS API. parseJson fills every field it reads and falls back to 0 or null when a key is
 * missing. The order step later fills kingToken and user_id. getUserId trims the uid from the
 * order reply and turns a blank one into null.
 */
package com.torsaza.framework.os.android.net.recharge;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.util.StringUtil;

import org.json.JSONObject;

/**
 * 一次充值的数据：书城支付页（JS Pay）传来的渠道和金额，以及下单后服务器给的交易号。
 */
public class PayInfo {
    /** 充值渠道 id（5、6、7 为充值卡） */
    public int channalId;
    /** 支付方式（pwy） */
    public String channal;
    /** 金额（元） */
    public double money;
    /** 得到的书币 */
    public int bookMoney;
    /** 支付方式 id */
    public String pmid;
    /** 活动 id；与 dpd、dtm 都有时是活动充值，完成后关闭充值页 */
    public String atid;
    public String dpd;
    public String dtm;
    /** 充值说明 */
    public String info;
    /** 交易号（服务器的 tid） */
    public String kingToken;
    /** 下单用户 */
    public String user_id;

    public PayInfo() {
    }

    /**
     * 解析书城支付页的充值数据，例如
     * {"chid":5,"pwy":"szf","my":10,"amt":1000,"pmid":"3","atid":"","dpd":"","dtm":"","info":"充值10元"}。
     *
     * @return 充值数据，json 为空或不是 JSON 时为 null
     */
    public static PayInfo parseJson(String json) {
        // Empty input returns null before any parsing, so callers get the same null as for
        // malformed JSON.
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject(json);
            PayInfo info = new PayInfo();
            // Missing numbers become 0: {"chid":5,"my":10} gives channalId 5, money 10.0 and
            // bookMoney 0.
            info.channalId = jo.optInt("chid", 0);
            info.channal = jo.optString("pwy", null);
            info.money = jo.optDouble("my", 0d);
            info.bookMoney = jo.optInt("amt", 0);
            // These four keys go through the local helper, so "" is stored as null, just like a
            // missing key.
            info.pmid = optString(jo, "pmid");
            info.atid = optString(jo, "atid");
            info.dpd = optString(jo, "dpd");
            info.dtm = optString(jo, "dtm");
            info.info = jo.optString("info", null);
            return info;
        } catch (Exception e) {
            // Any parse failure drops the whole record instead of returning a half-filled one.
            return null;
        }
    }

    // 空字符串视为没有
    private static String optString(JSONObject jo, String key) {
        String value = jo.optString(key, null);
        return StringUtil.isEmpty(value) ? null : value;
    }

    /** 下单回复中的用户（uid），空时为 null */
    public static String getUserId(String uid) {
        // For example " 123 " becomes "123", and "   " or null becomes null.
        if (uid == null) {
            return null;
        }
        String value = uid.trim();
        return value.length() == 0 ? null : value;
    }

    /**
     * 解除快捷支付绑定：书城页面传来 {"pcid":..,"tid":..,"pscid":..,"tpcid":..}，以关闭快捷支付
     * 提交（submituserpaychannel）。callback 得到服务器的回复。
     */
    public static void parseCloseBindJson(String json, INBSApiCallback callback) {
        // Nothing is sent, and the callback is never called, when the input is empty or the API is
        // not ready.
        if (StringUtil.isEmpty(json) || ApplicationInfo.nbsApi == null) {
            return;
        }
        try {
            JSONObject jo = new JSONObject(json);
            // pcid defaults to "0" rather than null when the page leaves it out.
            String pcid = jo.optString("pcid", "0");
            String tid = optString(jo, "tid");
            String pscid = optString(jo, "pscid");
            String tpcid = optString(jo, "tpcid");
            // The false argument is what turns fast pay off. The server's reply goes straight to
            // the caller's callback, and a parse error is swallowed without calling it.
            ApplicationInfo.nbsApi.SubmitFastPayInfo(ApplicationInfo.appContext, false, pcid, tid, pscid, tpcid, callback, null);
        } catch (Exception e) {
        }
    }
}
