package com.torsaza.framework.os.android.ui.page.seting;

import android.app.Activity;

import com.torsaza.framework.model.viewer.config.ScrollMode;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.page.BaseSettingPage;

/**
 * 自动滚屏: 方式, 速度
 */
public class ReadingScrollPage extends BaseSettingPage {
    private static final int[] MODES = {ScrollMode.SCROLL_PIXEL, ScrollMode.SCROLL_DROP, ScrollMode.SCROLL_PAGE};

    public ReadingScrollPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        ScrollMode sm = setting().txtSetting.settingScrollMode;
        addChoice("滚屏方式", new String[]{"平滑滚动", "逐行漂移", "定时翻页"}, indexOf(MODES, sm.scrollMode),
                new OnChooseListener() {
                    @Override
                    public void onChoose(int index) {
                        setting().txtSetting.settingScrollMode.scrollMode = MODES[index];
                        save();
                        refresh();
                    }
                });
        if (sm.scrollMode == ScrollMode.SCROLL_PAGE) {
            // 定时翻页时 waitTime 为每页的秒数
            addSeek("每页秒数", 3, 120, sm.waitTime, new OnValueChangeListener() {
                @Override
                public void onValueChanged(int value) {
                    setting().txtSetting.settingScrollMode.waitTime = value;
                    save();
                }
            });
        } else {
            addSeek("每次像素", 1, 10, sm.scrollPixels, new OnValueChangeListener() {
                @Override
                public void onValueChanged(int value) {
                    setting().txtSetting.settingScrollMode.scrollPixels = value;
                    save();
                }
            });
            addSeek("间隔毫秒", 10, 500, sm.waitTime, new OnValueChangeListener() {
                @Override
                public void onValueChanged(int value) {
                    setting().txtSetting.settingScrollMode.waitTime = value;
                    save();
                }
            });
        }
    }
}
