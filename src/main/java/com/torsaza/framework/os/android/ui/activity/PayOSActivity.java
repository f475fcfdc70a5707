/*
 * Opens the card-payment web page for an order the server has already created. getOtherIntent
 * packs the card type, order token, amount and description into the Intent. parseInputParam reads
 * them back, and onSaveInstanceState writes them again under the same keys. getStartUrl then adds
 * them as query parameters to the "Payway" page address that the base WAPActivity loads.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.util.StringUtil;

import java.net.URLEncoder;

/**
 * 充值卡支付网页: 订单已由服务器生成(订单号 kingToken), 在网页中填写卡号和密码完成支付.
 */
public class PayOSActivity extends WAPActivity {
    private static final String INPUT_PARAM_BANK_TYPE = "IP_BANK_TYPE";
    private static final String INPUT_PARAM_TOKEN = "IP_TOKEN";
    private static final String INPUT_PARAM_MONEY = "IP_MONEY";
    private static final String INPUT_PARAM_INFO = "IP_INFO";

    private int bankType;
    private String token;
    private String money;
    private String info;

    /**
     * 支付页面的 Intent. bankType 为卡类型(3 移动, 4 联通, 5 电信). 没有订单号时返回 null.
     */
    public static Intent getOtherIntent(Context context, int bankType, String kingToken, Object bookMoney,
                                        Object info) {
        if (context == null || StringUtil.isEmpty(kingToken)) {
            return null;
        }
        Intent intent = new Intent(context, PayOSActivity.class);
        intent.putExtra(INPUT_PARAM_BANK_TYPE, bankType);
        intent.putExtra(INPUT_PARAM_TOKEN, kingToken);
        // The amount and the info accept any object and are turned into strings. null becomes an
        // empty string, so the URL never carries the text "null".
        intent.putExtra(INPUT_PARAM_MONEY, bookMoney == null ? "" : String.valueOf(bookMoney));
        intent.putExtra(INPUT_PARAM_INFO, info == null ? "" : String.valueOf(info));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK. When the caller is an Activity, the page opens in the caller's
        // task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void parseInputParam(Bundle savedInstanceState) {
        super.parseInputParam(savedInstanceState);
        // When the extra is missing, the card type defaults to 3.
        bankType = savedInstanceState.getInt(INPUT_PARAM_BANK_TYPE, 3);
        token = savedInstanceState.getString(INPUT_PARAM_TOKEN);
        money = savedInstanceState.getString(INPUT_PARAM_MONEY);
        info = savedInstanceState.getString(INPUT_PARAM_INFO);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(INPUT_PARAM_BANK_TYPE, bankType);
        outState.putString(INPUT_PARAM_TOKEN, token);
        outState.putString(INPUT_PARAM_MONEY, money);
        outState.putString(INPUT_PARAM_INFO, info);
    }

    @Override
    protected String getStartUrl() {
        String url = ApplicationInfo.nbsApi.getWapUrl(this, "Payway");
        // null means there is no page to load, either because the base address is unavailable or
        // because the order token is missing.
        if (url == null || StringUtil.isEmpty(token)) {
            return null;
        }
        // Each value is URL-encoded, so spaces or '&' in the description cannot split the query.
        // For example, a token "A B" is sent as tid=A+B. The parameters start with "&", so the
        // base address is expected to carry a query already.
        return url + "&pcht=" + bankType + "&tid=" + URLEncoder.encode(token) + "&my="
                + URLEncoder.encode(money == null ? "" : money) + "&gn=" + URLEncoder.encode(info == null ? "" : info);
    }
}
