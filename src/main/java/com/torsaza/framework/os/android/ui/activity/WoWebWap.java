/*
 * Opens an order page whose address is a server-provided base followed by a flag and four chapter
 * indices; everything else comes from WAPActivity. The launch Bundle carries these five values
 * next to the base keys, and onSaveInstanceState writes them back, so getStartUrl can rebuild the
 * same address after the activity is recreated. The page reports the payment result through
 * successRun on its tkr object. finish sets the ThridPartyStaticManger back flag before closing.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.WoReaderBorderCast;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 沃阅读的订购网页. 启动参数为 flag 和章节的四个序号. 网页确认支付成功(successRun(1))时发出支付完成广播;
 * 关闭时记下"从订购页返回", 阅读器据此重新请求章节内容.
 */
public class WoWebWap extends WAPActivity {
    private int flag;
    private String cntindex;
    private String chapterallindex;
    private String volumeallindex;
    private String chapterseno;

    @Override
    protected void parseInputParam(Bundle savedInstanceState) {
        // super reads the base keys first; website is read but getStartUrl below ignores it.
        super.parseInputParam(savedInstanceState);
        // flag defaults to 0 when absent, and the four index strings may be null.
        flag = savedInstanceState.getInt("flag", 0);
        cntindex = savedInstanceState.getString("cntindex");
        chapterallindex = savedInstanceState.getString("chapterallindex");
        volumeallindex = savedInstanceState.getString("volumeallindex");
        chapterseno = savedInstanceState.getString("chapterseno");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("flag", flag);
        outState.putString("cntindex", cntindex);
        outState.putString("chapterallindex", chapterallindex);
        outState.putString("volumeallindex", volumeallindex);
        outState.putString("chapterseno", chapterseno);
    }

    @Override
    protected JSCatch createJSCatch() {
        // 支付结果由网页告知
        return new JSCatch(this) {
            @Override
            @JavascriptInterface
            public void successRun(int success) {
                // Only the value 1 sends ACTION_PAY_COMPLETE; any other value sends nothing.
                if (success == 1) {
                    sendBroadcast(new Intent(WoReaderBorderCast.ACTION_PAY_COMPLETE));
                }
            }
        };
    }

    @Override
    protected String getStartUrl() {
        // The base address is looked up under the key WoOrder; a null base returns null, and
        // initContentView then opens nothing.
        String url = ApplicationInfo.nbsApi.getWapUrl(this, "WoOrder");
        if (url == null) {
            return null;
        }
        // Every parameter starts with &, so the base must already carry a query string. For
        // example, base ...?a=b with flag 2 and only cntindex 7 set gives
        // ...?a=b&flag=2&cntindex=7&chapterallindex=&volumeallindex=&chapterseno=.
        return url + "&flag=" + flag + "&cntindex=" + nvl(cntindex) + "&chapterallindex=" + nvl(chapterallindex)
                + "&volumeallindex=" + nvl(volumeallindex) + "&chapterseno=" + nvl(chapterseno);
    }

    /**
     * Maps null and empty to an empty string, so the query never contains the text null.
     */
    private static String nvl(String s) {
        return StringUtil.isEmpty(s) ? "" : s;
    }

    @Override
    public void finish() {
        // Setting the flag here covers every close that goes through finish, including closeWap
        // from the page.
        ThridPartyStaticManger.set_WoWebWapBack(true);
        super.finish();
    }
}
