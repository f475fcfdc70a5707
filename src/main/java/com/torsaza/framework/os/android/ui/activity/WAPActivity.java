/*
 * Shows a web page full-screen in a WapView, and lets the page's scripts call into the app through
 * a JSCatch object. openWAP packs the address, the optional script and the tips into an Intent.
 * parseInputParam reads those three keys from the Bundle it is given, and onSaveInstanceState
 * writes the same keys back, so a recreated activity reopens the same page. initContentView builds
 * the view and turns script callbacks into activity actions or javascript: calls back into the
 * page. It then opens getStartUrl as both the home page and the first page. Subclasses change
 * behaviour through createJSCatch, getStartUrl and onWapPageFinished.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.WapListener;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 通用的网页界面: 在 WapView 中打开一个地址, 页面脚本通过 JSCatch("tkr") 与程序交互.
 * 支付和运营商网页的界面在此基础上改变打开的地址.
 */
public class WAPActivity extends BaseActivity {
    /**
     * These extra keys are also used for saved state, so launch extras and restored state share
     * one layout.
     */
    protected static final String INPUT_PARAM_WAP_URL = "IP_WAP_URL";
    protected static final String INPUT_PARAM_WAP_JS = "IP_WAP_URL_JS";
    protected static final String INPUT_PARAM_WAP_TIPS = "IP_WAP_URL_TIP";

    protected WapView wap;
    protected JSCatch jsCatch;
    /**
     * Hold the address, script and tips as read by parseInputParam; js and tips are null when the
     * caller passed empty strings.
     */
    protected String website;
    protected String js;
    protected String tips;

    /**
     * 打开网页. 地址为空或没有网络时不打开.
     */
    public static void openWAP(Context context, String url, String js, String tips) {
        // A null context or an empty url returns at once, without a toast.
        if (context == null || StringUtil.isEmpty(url)) {
            return;
        }
        // The network check comes before the Intent is built, so an offline user gets a toast and
        // no activity is started.
        if (!AndroidHardware.networkIsAvailable(context)) {
            ToastHelper.show(context, R.string.tips_network_unavailable);
            return;
        }
        Intent intent = new Intent(context, WAPActivity.class);
        // The stored address is what StringUtil.removeToken returns, not the raw url.
        intent.putExtra(INPUT_PARAM_WAP_URL, StringUtil.removeToken(url));
        // Empty js or tips are left out of the extras, so parseInputParam reads them as null.
        if (!StringUtil.isEmpty(js)) {
            intent.putExtra(INPUT_PARAM_WAP_JS, js);
        }
        if (!StringUtil.isEmpty(tips)) {
            intent.putExtra(INPUT_PARAM_WAP_TIPS, tips);
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void parseInputParam(Bundle savedInstanceState) {
        // Missing keys give null; with a null website the default getStartUrl returns null and
        // initContentView opens nothing.
        website = savedInstanceState.getString(INPUT_PARAM_WAP_URL);
        js = savedInstanceState.getString(INPUT_PARAM_WAP_JS);
        tips = savedInstanceState.getString(INPUT_PARAM_WAP_TIPS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving under the same keys lets parseInputParam restore a recreated activity exactly as
        // from a launch.
        outState.putString(INPUT_PARAM_WAP_URL, website);
        outState.putString(INPUT_PARAM_WAP_JS, js);
        outState.putString(INPUT_PARAM_WAP_TIPS, tips);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        // The view is created before the listener because every callback below goes through
        // wap.getWebView().
        wap = new WapView(this);
        wap.enableTitle(true);
        jsCatch = createJSCatch();
        // Each callback turns a request from the page script either into an activity action
        // (finish, reload) or into a javascript: call back into the page, with its arguments
        // written into the script text.
        jsCatch.setWapListener(new WapListener() {
            @Override
            public void closeWap() {
                finish();
            }

            @Override
            public void refreshWap() {
                wap.getWebView().reload();
            }

            @Override
            public void wapInput(String hint) {
                wap.getWebView().loadUrl("javascript:Direct(" + hint + ")");
            }

            @Override
            public void onDlg(String func, int argv) {
                wap.getWebView().loadUrl("javascript:" + func + "(" + argv + ")");
            }

            @Override
            public void closeBind(int result) {
                wap.getWebView().loadUrl("javascript:CloseBind(" + result + ")");
            }

            @Override
            public void setVip(boolean isVip) {
                // The page receives 1 for a VIP and 0 otherwise.
                wap.getWebView().loadUrl("javascript:VipInfo(" + (isVip ? 1 : 0) + ")");
            }
        });
        // Registering the object under the name tkr makes its JavascriptInterface methods callable
        // from page scripts as tkr.method(...).
        wap.getWebView().addJavascriptInterface(jsCatch, "tkr");
        wap.setUserAgent("com.torsaza.framework");
        // With OPEN_MODE_SELF and this callback, link navigation stays inside this view: each
        // intercepted url is opened in wap itself, without a script or tips.
        wap.setOpenMode(WapView.OPEN_MODE_SELF, new WapView.UrlLoadingCallback() {
            @Override
            public void shouldOverrideUrlLoading(WebView view, String url) {
                wap.openWAP(url, null, null);
            }

            @Override
            public void onPageStarted(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Routed to an overridable hook so that subclasses can react to every finished
                // page.
                onWapPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        setContentView(wap, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // getStartUrl is used instead of website so that a subclass can build its own address; an
        // empty result opens nothing.
        String url = getStartUrl();
        if (!StringUtil.isEmpty(url)) {
            wap.setHome(url, js, tips);
            wap.openWAP(url, js, tips);
        }
    }

    /** 页面脚本的接口对象 */
    protected JSCatch createJSCatch() {
        // Called once from initContentView, before the listener is attached and the object is
        // registered; subclasses return an anonymous subclass to add their own script methods.
        return new JSCatch(this);
    }

    /** 打开的第一个地址 */
    protected String getStartUrl() {
        return website;
    }

    /** 每个页面加载完成 */
    protected void onWapPageFinished(String url) {
    }

    @Override
    protected void onBackward() {
        // Back first steps back through the web history, and closes the activity only when there
        // is no earlier page.
        if (wap != null && wap.getWebView().canGoBack()) {
            wap.onCmd(WapView.BACK);
        } else {
            close();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before the view is destroyed, so a script call that arrives
        // during teardown no longer reaches the callbacks above.
        if (jsCatch != null) {
            jsCatch.setWapListener(null);
        }
        if (wap != null) {
            wap.destroy();
        }
        super.onDestroy();
    }
}
