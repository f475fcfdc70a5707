package com.torsaza.framework.os.android.ui.uicontrols;

import android.webkit.JavascriptInterface;

/**
 * The object the book store pages reach as "onet".
 */
public interface WapIJavascript {

    /** 当前网络类型 */
    @JavascriptInterface
    String getNet();

    /** 书城页面告知标题栏高度 */
    @JavascriptInterface
    void SetBookStoreTitleHight(int hight);
}
