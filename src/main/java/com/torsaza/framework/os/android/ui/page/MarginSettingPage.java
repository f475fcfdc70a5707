package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;

import com.torsaza.framework.model.viewer.config.WorkArea;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * 页边距: 正文与屏幕上下左右边缘的距离
 */
public class MarginSettingPage extends BaseSettingPage {
    private static final String[] NAMES = {"左边距", "右边距", "上边距", "下边距"};

    public MarginSettingPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        // 边距存在 workArea 中, StorageService 保存和读取它
        WorkArea wa = setting().workArea;
        int[] values = {wa.pageHGap0, wa.pageHGap1, wa.pageVGap0, wa.pageVGap1};
        for (int i = 0; i < NAMES.length; i++) {
            final int side = i;
            addSeek(NAMES[i], 0, dp(60), values[i], new OnValueChangeListener() {
                @Override
                public void onValueChanged(int value) {
                    setMargin(side, value);
                }
            });
        }
    }

    private void setMargin(int side, int value) {
        WorkArea wa = setting().workArea;
        switch (side) {
            case 0:
                wa.pageHGap0 = value;
                break;
            case 1:
                wa.pageHGap1 = value;
                break;
            case 2:
                wa.pageVGap0 = value;
                break;
            default:
                wa.pageVGap1 = value;
                break;
        }
        applyAndSave();
    }
}
