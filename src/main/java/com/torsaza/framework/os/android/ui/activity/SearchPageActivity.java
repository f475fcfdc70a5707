/*
 * Book search screen that puts a keyword bar above the base class's web view. On opening,
 * getStartUrl loads the store's search home page if a token is present. search checks the keyword,
 * the network and the login, hides the keyboard and loads the result address into the same web
 * view, replacing the page shown there.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;

import java.net.URLEncoder;

/**
 * 搜索书籍: 输入书名或作者, 在书城中搜索. 打开时显示书城的搜索首页(热门搜索).
 */
public class SearchPageActivity extends WAPActivity {
    private EditText keywordView;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle("搜索书籍");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        keywordView = new EditText(this);
        keywordView.setHint("书名或作者");
        keywordView.setSingleLine(true);
        keywordView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Every editor action triggers a search, not only the search key. Returning true marks the
        // action as handled.
        keywordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        // A width of zero with weight 1 lets the text box take all the width the button does not
        // use.
        bar.addView(keywordView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button btn = new Button(this);
        btn.setText("搜索");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        bar.addView(btn);
        root.addView(bar);
        // 把网页移到搜索栏下面
        if (wap.getParent() instanceof ViewGroup) {
            ((ViewGroup) wap.getParent()).removeView(wap);
        }
        // A view can have only one parent, so the web view is detached from its old parent before
        // it is added here. Weight 1 under the bar makes it fill the remaining height.
        root.addView(wap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override
    protected String getStartUrl() {
        // No start page is given until a token exists, that is, until the user is logged in.
        if (ApplicationInfo.nbsApi == null || ApplicationInfo.nbsApi.getToken() == null) {
            return null;
        }
        return ApplicationInfo.nbsApi.getBookStoreSeachURL(this);
    }

    private void search() {
        // Surrounding spaces are trimmed, so input made only of spaces counts as empty and shows
        // the prompt.
        String keyword = keywordView.getText().toString().trim();
        if (StringUtil.isEmpty(keyword)) {
            ToastHelper.show(this, "请输入书名或作者");
            return;
        }
        // The checks run in order (empty keyword, then network, then login), and only the first
        // one that fails is reported.
        if (!AndroidHardware.networkIsAvailable(this)) {
            ApplicationInfo.youNeedToOpenNet(this);
            return;
        }
        if (ApplicationInfo.nbsApi == null || ApplicationInfo.nbsApi.getToken() == null) {
            ToastHelper.show(this, "当前未登录");
            return;
        }
        AndroidHardware.hideSoftInputFromWindow(this, keywordView);
        // The keyword is URL-encoded before it goes into the search address.
        String url = ApplicationInfo.nbsApi.getBookSeachURL(this, URLEncoder.encode(keyword));
        wap.openWAP(url, null, null);
    }
}
