/*
 * Builds the screen page: brightness (a follow-system switch plus a 5–100 seek bar), orientation,
 * screen timeout and the status bar. Each control writes its GlobSetting field, applies it to the
 * activity through AndroidHardware or window flags, then calls save(). Brightness changes go
 * through setBrightness, which hands the value to the viewer when one is attached. The switch and
 * the seek bar share lightBar, and the bar is enabled only while brightness is not following the
 * system.
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.torsaza.framework.model.viewer.config.GlobSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;

/**
 * 屏幕: 亮度, 方向, 常亮, 状态栏
 */
public class ScreenSettingPage extends BaseSettingPage {
    /** 屏幕方向: 自动, 竖屏, 横屏 (AndroidHardware.setActivityOrientation 的取值) */
    private static final int[] SCREEN_MODES = {1, 2, 3};
    /** 屏幕休眠: 0 常亮, 1 跟随系统 (AndroidHardware.setScreenOffTimeOut 的取值) */
    private static final int[] SUSPEND_MODES = {0, 1};

    private SeekBar lightBar;

    public ScreenSettingPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        final GlobSetting gs = setting().globSetting;
        // A stored screenLight outside 0–100, such as -1, means brightness follows the system.
        final boolean followSystem = gs.screenLight < 0 || gs.screenLight > 100;
        addCheck("亮度跟随系统", followSystem, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                if (lightBar != null) {
                    lightBar.setEnabled(!isChecked);
                }
                setBrightness(isChecked ? -1 : lightBar.getProgress() + 5);
            }
        });
        // While following the system, the bar shows the activity's current brightness multiplied
        // by 100, so 0.4 gives 40.
        int cur = followSystem ? (int) (AndroidHardware.getActivityBrightness(activity) * 100) : gs.screenLight;
        lightBar = addSeek("亮度", 5, 100, cur, new OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                setBrightness(value);
            }
        });
        lightBar.setEnabled(!followSystem);

        // indexOf turns the stored mode value into a list position, so the order of SCREEN_MODES
        // must match the three labels.
        addChoice("屏幕方向", new String[]{"自动", "竖屏", "横屏"}, indexOf(SCREEN_MODES, gs.screenMode),
                new OnChooseListener() {
                    @Override
                    public void onChoose(int index) {
                        setting().globSetting.screenMode = SCREEN_MODES[index];
                        AndroidHardware.setActivityOrientation(activity, SCREEN_MODES[index]);
                        save();
                    }
                });
        addChoice("屏幕休眠", new String[]{"阅读时常亮", "跟随系统"},
                indexOf(SUSPEND_MODES, gs.screenCanSuspend > 0 ? 1 : 0), new OnChooseListener() {
                    @Override
                    public void onChoose(int index) {
                        setting().globSetting.screenCanSuspend = SUSPEND_MODES[index];
                        AndroidHardware.setScreenOffTimeOut(activity, SUSPEND_MODES[index]);
                        save();
                    }
                });
        addCheck("显示状态栏", gs.showSysCaptionBar, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().globSetting.showSysCaptionBar = isChecked;
                if (isChecked) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                save();
            }
        });
    }

    /**
     * With a viewer, the value goes to viewer.setBrightness. Without one, the field and the window
     * brightness are set here directly. save() runs in both cases, so -1 (follow system) is stored
     * as well.
     */
    private void setBrightness(int value) {
        if (viewer != null) {
            viewer.setBrightness(value);
        } else {
            setting().globSetting.screenLight = value;
            AndroidHardware.setActivityBrightness(activity, value);
        }
        save();
    }
}
