/*
 * Reader settings screen split into seven pages, each built by createPage from the static viewer
 * that the reader sets before launching. checkReady requires both the viewer and its setting to be
 * present. Theme picks and results that come back from child activities are passed to the viewer,
 * saved through StorageService and followed by refreshPages, so every page shows the new values.
 * onDestroy clears viewer only when the screen is really finishing, so the reader is not held
 * after the screen closes.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.AdjustBkgPage;
import com.torsaza.framework.os.android.ui.page.AdjustFontPage;
import com.torsaza.framework.os.android.ui.page.BaseSettingPage;
import com.torsaza.framework.os.android.ui.page.FontSettingPage;
import com.torsaza.framework.os.android.ui.page.MarginSettingPage;
import com.torsaza.framework.os.android.ui.page.ThemePage;
import com.torsaza.framework.os.android.ui.page.TypesettingPage;
import com.torsaza.framework.os.android.ui.page.seting.AnimationSoundPage;

/**
 * 阅读界面的设置: 主题, 字体, 背景, 边距, 排版, 翻页动画. 阅读器在启动前把自己放在 viewer 中.
 */
public class KRSettingActivity extends AppSettingActivity {
    /** 正在阅读的阅读器, 由启动方设置 */
    public static AndroidKJViewer viewer;

    @Override
    protected boolean checkReady() {
        return viewer != null && viewer.setting != null;
    }

    @Override
    protected String[] getPageTitles() {
        // The order of these titles must match the switch in createPage. Index 0 is the theme
        // page, and every index above 5 falls through to the animation page.
        return new String[]{"主题", "字体", "字号", "背景", "边距", "排版", "动画"};
    }

    @Override
    protected View createPage(int index) {
        switch (index) {
            case 0:
                final ThemePage tp = new ThemePage(this);
                tp.fill(viewer);
                tp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // 第 0 项是"保存当前", 不套用主题
                        if (position >= 1 && viewer != null) {
                            // The steps run in a fixed order: the viewer applies the theme, then
                            // the changed setting is saved, then the pages reread it. Refreshing
                            // before the theme is applied would show the old values.
                            viewer.onCmd_ThemeSettingNew(tp, position);
                            StorageService.instance().saveSetting(viewer.setting);
                            refreshPages();
                        }
                    }
                });
                return tp;
            case 1:
                return new FontSettingPage(this, viewer);
            case 2:
                return new AdjustFontPage(this, viewer);
            case 3:
                return new AdjustBkgPage(this, viewer);
            case 4:
                return new MarginSettingPage(this, viewer);
            case 5:
                return new TypesettingPage(this, viewer);
            // Covers index 6 and any larger index.
            default:
                return new AnimationSoundPage(this, viewer);
        }
    }

    @Override
    protected boolean showClearHistory() {
        return false;
    }

    // 主题或图片改变后, 各页重新显示当前值
    private void refreshPages() {
        // Only pages that extend BaseSettingPage can refresh. Other views are left as they are.
        View[] pages = getPages();
        for (View p : pages) {
            if (p instanceof BaseSettingPage) {
                ((BaseSettingPage) p).refresh();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed on even when it was cancelled, because the viewer decides from
        // requestCode and resultCode whether anything changed. The setting is saved and the pages
        // refreshed in either case.
        super.onActivityResult(requestCode, resultCode, data);
        // 选字体文件(142), 选背景图(112)由阅读器处理
        if (viewer != null) {
            viewer.onActivityResult(requestCode, resultCode, data);
            StorageService.instance().saveSetting(viewer.setting);
            refreshPages();
        }
    }

    @Override
    protected int setResult(Bundle param) {
        // The result is always RESULT_OK, because changes are applied and saved while the user
        // makes them, not when the screen closes.
        return RESULT_OK;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real close from a recreation such as a rotation. In a recreation
        // the viewer has to stay set, or checkReady would fail for the new instance.
        if (isFinishing()) {
            viewer = null;
        }
    }
}
