/*
 * Cuts AppSettingActivity down to two tabs and no history or data buttons. createPage gives the
 * screen page for index 0 and the other-settings page for any other index, which covers both
 * titles.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.view.View;

import com.torsaza.framework.os.android.ui.page.ScreenSettingPage;
import com.torsaza.framework.os.android.ui.page.seting.OtherSetingPage;

/**
 * 精简的应用设置(部分渠道使用): 只有屏幕和其他设置
 */
public class AppSettingLightActivity extends AppSettingActivity {

    @Override
    protected String[] getPageTitles() {
        return new String[]{"屏幕", "其他"};
    }

    @Override
    protected View createPage(int index) {
        if (index == 0) {
            return new ScreenSettingPage(this, null);
        }
        return new OtherSetingPage(this, null);
    }

    @Override
    protected boolean showClearHistory() {
        return false;
    }
}
