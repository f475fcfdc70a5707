/*
 * Builds a quick page with two seek bars, font size and brightness. Font size changes call
 * applyAndSave(), while brightness changes are applied and then only call save().
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;

import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;

/**
 * 快速设置: 字号和亮度
 */
public class ZoomAndBrightnessPage extends BaseSettingPage {

    public ZoomAndBrightnessPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        addSeek("字号", ViewerSetting.Constant.MIN_FONT_SIZE, ViewerSetting.Constant.MAX_FONT_SIZE,
                setting().txtTheme.font.size, new OnValueChangeListener() {
                    @Override
                    public void onValueChanged(int value) {
                        setting().txtTheme.font.size = value;
                        applyAndSave();
                    }
                });
        int light = setting().globSetting.screenLight;
        // A value outside 0–100 means brightness follows the system, so the bar starts at the
        // window's current brightness times 100; 0.6 gives 60.
        if (light < 0 || light > 100) {
            light = (int) (AndroidHardware.getActivityBrightness(activity) * 100);
        }
        addSeek("亮度", 5, 100, light, new OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                // With a viewer, the value goes to viewer.setBrightness. Otherwise the setting
                // field and the window brightness are set here, as ScreenSettingPage does.
                if (viewer != null) {
                    viewer.setBrightness(value);
                } else {
                    setting().globSetting.screenLight = value;
                    AndroidHardware.setActivityBrightness(activity, value);
                }
                save();
            }
        });
    }
}
