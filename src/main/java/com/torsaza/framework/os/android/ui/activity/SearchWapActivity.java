package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;

import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;

/**
 * 全网搜索一本书的下载网页. 地址在 IP_WAP_URL 中, 书的信息在打开前由 setBookInfo 给出.
 */
public class SearchWapActivity extends WAPActivity {
    private static NBSBookInfo bookInfo;

    public static void setBookInfo(NBSBookInfo info) {
        bookInfo = info;
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        if (bookInfo != null && bookInfo.name != null) {
            setTitle(bookInfo.name);
        }
    }
}
