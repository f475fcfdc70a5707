package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * 亮度手势: 屏幕左侧上下滑动调节亮度, 以及当前主题记住的亮度
 */
public class GestureBrightnessPage extends BaseSettingPage {

    public GestureBrightnessPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        addCheck("左侧上下滑动调节亮度", setting().txtGesture.gtlt2lbIsAdjustBrightness,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                        setting().txtGesture.gtlt2lbIsAdjustBrightness = isChecked;
                        save();
                    }
                });
        final Theme theme = setting().txtTheme;
        addCheck("主题记住亮度", theme.screenLight > 0, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                // 0 表示使用此主题时不改变亮度
                int light = setting().globSetting.screenLight;
                setting().txtTheme.screenLight = isChecked ? (light > 0 && light <= 100 ? light : 50) : 0;
                save();
            }
        });
    }
}
