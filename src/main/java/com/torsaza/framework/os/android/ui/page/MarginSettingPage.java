package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;

import com.torsaza.framework.model.viewer.Rect;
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
        Rect pad = setting().txtTheme.padding;
        if (pad == null) {
            pad = new Rect(0, 0, 0, 0);
        }
        int[] values = {pad.left, pad.right, pad.top, pad.bottom};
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
        Rect old = setting().txtTheme.padding;
        Rect pad = old == null ? new Rect(0, 0, 0, 0) : new Rect(old.left, old.top, old.right, old.bottom);
        switch (side) {
            case 0:
                pad.left = value;
                break;
            case 1:
                pad.right = value;
                break;
            case 2:
                pad.top = value;
                break;
            default:
                pad.bottom = value;
                break;
        }
        setting().txtTheme.padding = pad;
        applyAndSave();
    }
}
