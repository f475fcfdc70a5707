/*
 * Builds the tap-to-turn page: a three-way choice of tap zones and a 100–1000 seek bar for the tap
 * interval. Both values are stored in txtGesture and saved with save().
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.app.Activity;

import com.torsaza.framework.model.viewer.config.TextGestureSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.page.BaseSettingPage;

/**
 * 点击翻页: 分区方式和连续点击的间隔
 */
public class ClickSetingPage extends BaseSettingPage {

    public ClickSetingPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        TextGestureSetting gt = setting().txtGesture;
        // gtclkMode is used directly as the choice index, so 0, 1 and 2 follow the label order:
        // left/right zones, top/bottom zones, whole screen turns to the next page.
        addChoice("点击区域", new String[]{"左右分区", "上下分区", "全屏下一页"}, gt.gtclkMode, new OnChooseListener() {
            @Override
            public void onChoose(int index) {
                setting().txtGesture.gtclkMode = index;
                save();
            }
        });
        addSeek("点击间隔", 100, 1000, gt.gtClickInterval, new OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                setting().txtGesture.gtClickInterval = value;
                save();
            }
        });
    }
}
