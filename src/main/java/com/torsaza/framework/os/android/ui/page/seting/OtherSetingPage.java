/*
 * Builds a page with a switch for showing the bookshelf at startup and a seek bar for the
 * auto-save interval in seconds. Both are GlobSetting fields stored with save().
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torsaza.framework.model.viewer.config.GlobSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.page.BaseSettingPage;

/**
 * 其他: 启动时显示书架, 自动保存阅读位置的间隔
 */
public class OtherSetingPage extends BaseSettingPage {

    public OtherSetingPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        GlobSetting gs = setting().globSetting;
        addCheck("启动时显示书架", gs.startupShowBookShelf, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().globSetting.startupShowBookShelf = isChecked;
                save();
            }
        });
        // The bar limits new values to 10–300 seconds, while its starting value is whatever
        // autoSaveSeconds already holds.
        addSeek("自动保存(秒)", 10, 300, gs.autoSaveSeconds, new OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                setting().globSetting.autoSaveSeconds = value;
                save();
            }
        });
    }
}
