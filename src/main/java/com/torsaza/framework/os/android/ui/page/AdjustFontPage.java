package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * 字体调整: 字号, 行距, 字距, 粗体, 阴影
 */
public class AdjustFontPage extends BaseSettingPage {

    public AdjustFontPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        final TextFont font = setting().txtTheme.font;
        addSeek("字号", ViewerSetting.Constant.MIN_FONT_SIZE, ViewerSetting.Constant.MAX_FONT_SIZE, font.size,
                new OnValueChangeListener() {
                    @Override
                    public void onValueChanged(int value) {
                        setting().txtTheme.font.size = value;
                        applyAndSave();
                    }
                });
        addSeek("行距", 0, dp(40), font.rowGap, new OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                setting().txtTheme.font.rowGap = value;
                applyAndSave();
            }
        });
        addSeek("字距", 0, dp(20), font.colGap, new OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                setting().txtTheme.font.colGap = value;
                applyAndSave();
            }
        });
        addCheck("粗体", font.isBold, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtTheme.font.isBold = isChecked;
                applyAndSave();
            }
        });
        addCheck("文字阴影", font.withShadow, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtTheme.font.withShadow = isChecked;
                applyAndSave();
            }
        });
    }
}
