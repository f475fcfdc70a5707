/*
 * Builds the reading-assistant page: six check boxes spread over txtSetting, infoArea and
 * globSetting. The two info-bar switches call applyAndSave(), while the other four only call
 * save().
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.page.BaseSettingPage;

/**
 * 阅读辅助: 信息栏, 电量图标, 翻页保留末行, 自动打开下一文件, 搜索起点, 退出确认
 */
public class AssistantPage extends BaseSettingPage {

    public AssistantPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        // vs supplies only the initial states; each listener calls setting() again when its box is
        // toggled.
        ViewerSetting vs = setting();
        addCheck("全屏时显示信息栏", vs.txtSetting.showInfoInFullScreen, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtSetting.showInfoInFullScreen = isChecked;
                applyAndSave();
            }
        });
        addCheck("信息栏显示电量图标", vs.infoArea.showBatteryIcon, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().infoArea.showBatteryIcon = isChecked;
                applyAndSave();
            }
        });
        // From here on, the switches call save() only, without the apply step used by the two
        // above.
        addCheck("翻页时保留上一页末行", vs.txtSetting.saveLastLine, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtSetting.saveLastLine = isChecked;
                save();
            }
        });
        addCheck("读完自动打开下一个文件", vs.txtSetting.autoNextFile, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtSetting.autoNextFile = isChecked;
                save();
            }
        });
        addCheck("从头开始搜索", vs.txtSetting.isSearchFromBegin, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtSetting.isSearchFromBegin = isChecked;
                save();
            }
        });
        // The quit-confirmation flag lives in globSetting, not in txtSetting like the three before
        // it.
        addCheck("退出时确认", vs.globSetting.showQuitConfirmDlg, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().globSetting.showQuitConfirmDlg = isChecked;
                save();
            }
        });
    }
}
