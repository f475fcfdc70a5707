/*
 * Builds a page of four check boxes, one for each official plugin flag in the viewer's
 * PluginSetting. Each box starts from the stored flag. When it is toggled, the listener writes the
 * new value back and calls save(), not applyAndSave().
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torsaza.framework.model.viewer.config.PluginSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * 官方插件的开关: PDF, 漫画, 语音朗读, 墨香书库
 */
public class OfficialPluginPage extends BaseSettingPage {

    public OfficialPluginPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        // The initial states come from ps. The listeners call setting() again instead of capturing
        // ps, so each write goes to the object setting() returns at the moment the box is toggled.
        PluginSetting ps = setting().pluginSetting;
        addCheck("PDF 阅读插件", ps.pdfIsEnable, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().pluginSetting.pdfIsEnable = isChecked;
                save();
            }
        });
        addCheck("漫画阅读插件", ps.comicIsEnable, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().pluginSetting.comicIsEnable = isChecked;
                save();
            }
        });
        addCheck("语音朗读插件", ps.voiceIsEnable, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().pluginSetting.voiceIsEnable = isChecked;
                save();
            }
        });
        addCheck("墨香书库插件", ps.mxIsEnable, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().pluginSetting.mxIsEnable = isChecked;
                save();
            }
        });
    }
}
