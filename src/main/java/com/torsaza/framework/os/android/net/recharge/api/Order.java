/*
 * Sends the recharge requests to the NBS "trade" service. Each method builds the shared query
 * fields (view, version, app key and an optional token), adds its own "op" and parameters, and
 * runs the request through NBSApiExecuter with the same connection headers. exOrderInfo reads the
 * token from ApplicationInfo.nbsApi, so that field must be set before an order is placed.
 */
package com.torsaza.framework.os.android.net.recharge.api;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.IFeedbackUI;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiExecuter;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.HashMap;

/**
 * 充值订单：向 NBS 交易服务（trade）下单，和取直接支付页要注入的脚本。The callback gets the
 * server's reply array (JSONArray), or onFailed.
 */
public class Order {
    private static final String SERVICE = "trade";

    private Context mContext;

    public Order(Context context) {
        this.mContext = context;
    }

    /**
     * 组装订单（submittrade）：渠道、金额、书币。回复的第一项含交易号 tid（和可有可无的 uid）。
     */
    public void exOrderInfo(PayInfo info, NBSApiCallback callback, IFeedbackUI ui) {
        // A null ApplicationInfo.nbsApi throws here. Once nbsApi is set, a missing token only
        // leaves out "tk".
        HashMap<String, String> query = createQueryParams(ApplicationInfo.nbsApi.getToken());
        query.put("op", "submittrade");
        // Double.toString is used, so 10 yuan is sent as "10.0".
        query.put("my", Double.toString(info.money));
        query.put("amt", Integer.toString(info.bookMoney));
        query.put("pwy", info.channal);
        // The query's pcid carries the channel id (channalId), not a payment configuration id.
        query.put("pcid", Integer.toString(info.channalId));
        // pmid and atid are sent only when they are non-empty, so the server never sees blank
        // values.
        if (!StringUtil.isEmpty(info.pmid)) {
            query.put("pmid", info.pmid);
        }
        if (!StringUtil.isEmpty(info.atid)) {
            query.put("atid", info.atid);
        }
        new NBSApiExecuter(mContext).execute(SERVICE, query, createConnParams(), callback, ui);
    }

    /**
     * 取直接支付页的脚本（getpayscript）。Each reply entry holds a URL pattern "pu" and the
     * script "sc" to run on pages that match it.
     */
    public void pullScripts(String token, String tpcid, String pscid, NBSApiCallback callback) {
        HashMap<String, String> query = createQueryParams(token);
        query.put("op", "getpayscript");
        if (!StringUtil.isEmpty(tpcid)) {
            query.put("tpcid", tpcid);
        }
        if (!StringUtil.isEmpty(pscid)) {
            query.put("pscid", pscid);
        }
        // No feedback UI is passed, so fetching scripts shows no wait dialog.
        new NBSApiExecuter(mContext).execute(SERVICE, query, createConnParams(), callback, null);
    }

    // 与 NBSApi 相同的公共参数
    private HashMap<String, String> createQueryParams(String token) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("vw", "nml");
        params.put("vsn", ApplicationInfo.version);
        params.put("ak", "tkr_android");
        // Without a token the "tk" field is left out entirely.
        if (token != null) {
            params.put("tk", token);
        }
        return params;
    }

    private HashMap<String, String> createConnParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("User-Agent", "com.torsaza.framework");
        params.put("Cache-Control", "max-age=60");
        // On Wi-Fi the connection is closed after each request rather than kept alive.
        if (AndroidHardware.networkIsWifi(mContext)) {
            params.put("Connection", "Close");
        }
        return params;
    }
}
