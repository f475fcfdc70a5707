/*
 * Builds the auto-scroll page: a choice of scroll mode, then seek bars that depend on the stored
 * mode. Page mode gets one bar for seconds per page; the other modes get one for pixels per step
 * and one for milliseconds between steps. Both branches store their time in ScrollMode.waitTime,
 * so its unit depends on the mode.
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.app.Activity;

import com.torsaza.framework.model.viewer.config.ScrollMode;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.page.BaseSettingPage;

/**
 * 自动滚屏: 方式, 速度
 */
public class ReadingScrollPage extends BaseSettingPage {
    /**
     * Maps the choice index to a ScrollMode constant in label order; indexOf maps the stored mode
     * back to a position.
     */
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
                        ScrollMode m = setting().txtSetting.settingScrollMode;
                        boolean wasPage = m.scrollMode == ScrollMode.SCROLL_PAGE;
                        m.scrollMode = MODES[index];
                        boolean isPage = m.scrollMode == ScrollMode.SCROLL_PAGE;
                        // Only a switch into or out of page mode converts waitTime. For example,
                        // 50 ms becomes 50/1000 = 0, clamped up to 3 s; 5 s becomes 5000 ms,
                        // clamped down to 500.
                        if (wasPage != isPage) {
                            // waitTime 单位在秒与毫秒之间切换, 换算后限制在对应滑块范围内
                            m.waitTime = isPage ? Math.max(3, Math.min(120, m.waitTime / 1000))
                                    : Math.max(10, Math.min(500, m.waitTime * 1000));
                        }
                        save();
                        // build picks its seek bars by scrollMode, so refresh is called after the
                        // new mode is stored and saved.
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
