/*
 * Recharge web page built on WAPActivity. open checks login and network before starting it.
 * parseInputParam and onSaveInstanceState carry the preset amount, title and page type across
 * recreation. getStartUrl picks either the amount page or the payment-method page. A broadcast
 * receiver registered in initContentView closes the page, and onDestroy unregisters it.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

/**
 * 充值网页. 需要登录, 未登录时转到登录. 充值完成时网页发出 "com.torsaza.recharge" 广播, 收到后关闭.
 */
public class RechargeActivity extends WAPActivity {
    private static final String INPUT_PARAM_CASH = "IP_CASH";
    private static final String INPUT_PARAM_TITLE = "IP_TITLE";
    private static final String INPUT_PARAM_TYPE = "IP_TYPE";
    /** 按金额充值的页面; 其他类型打开充值方式页面 */
    public static final int TYPE_MONEY = 0;

    private int cash;
    private int type;
    private BroadcastReceiver receiver;

    /**
     * 打开充值页面. cash 为预设的充值金额(元), title 为标题.
     */
    public static void open(Context context, int cash, String title, int type) {
        if (context == null) {
            return;
        }
        // When the user is not logged in, the login flow starts instead and the recharge page does
        // not open. The caller has to call open again after login.
        if (!ApplicationInfo.nbsApi.isLogin()) {
            ChargeCenter.userLogin(context);
            return;
        }
        // Without a network only a toast is shown, and nothing opens.
        if (!AndroidHardware.networkIsAvailable(context)) {
            ToastHelper.show(context, R.string.tips_network_unavailable);
            return;
        }
        Intent intent = new Intent(context, RechargeActivity.class);
        intent.putExtra(INPUT_PARAM_CASH, cash);
        intent.putExtra(INPUT_PARAM_TITLE, title);
        intent.putExtra(INPUT_PARAM_TYPE, type);
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void parseInputParam(Bundle savedInstanceState) {
        super.parseInputParam(savedInstanceState);
        cash = savedInstanceState.getInt(INPUT_PARAM_CASH, 0);
        type = savedInstanceState.getInt(INPUT_PARAM_TYPE, TYPE_MONEY);
        // If there is no title extra, the title set by the base class stays.
        String title = savedInstanceState.getString(INPUT_PARAM_TITLE);
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(INPUT_PARAM_CASH, cash);
        outState.putInt(INPUT_PARAM_TYPE, type);
        // The title currently shown is saved instead of the original extra, so a recreated page
        // shows the same title.
        outState.putString(INPUT_PARAM_TITLE, String.valueOf(getTitle()));
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        // Any broadcast that matches the filter finishes the page. The intent's contents are not
        // read.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(receiver, new IntentFilter("com.torsaza.recharge"));
    }

    @Override
    protected String getStartUrl() {
        // Any type other than TYPE_MONEY ignores cash and opens the payment-method page.
        if (type != TYPE_MONEY) {
            return ApplicationInfo.nbsApi.getPayWay(this);
        }
        String url = ApplicationInfo.nbsApi.getWapUrl(this, "PayMoney");
        // A cash of 0 or less leaves the address without an amount. For cash 50, the address gains
        // "&m=50".
        if (url != null && cash > 0) {
            url = url + "&m=" + cash;
        }
        return url;
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy and set to null, so a repeated call
        // does not unregister it twice.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }
}
