/*
 * Builds the page-turn page: animation type, animation duration and a sound switch. The initial
 * values are read from mediaSetting's aniFXTxtNextPage and enableSoundFX. Changes go through the
 * MultimediaSetting setters or the field and are then stored with save().
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.model.viewer.config.MultimediaSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.page.BaseSettingPage;

/**
 * 翻页动画和翻页声音
 */
public class AnimationSoundPage extends BaseSettingPage {
    /**
     * Maps the choice index to an animation constant. The order must match the four labels, and
     * indexOf maps the stored fxType back to a position.
     */
    private static final int[] FX_TYPES = {AnimationFX.FX_NONE, AnimationFX.FX_SLIDE, AnimationFX.FX_CURL,
            AnimationFX.FX_FADE};

    public AnimationSoundPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        MultimediaSetting ms = setting().mediaSetting;
        addChoice("翻页动画", new String[]{"无", "平移", "仿真翻页", "淡入淡出"},
                indexOf(FX_TYPES, ms.aniFXTxtNextPage.fxType), new OnChooseListener() {
                    @Override
                    public void onChoose(int index) {
                        setting().mediaSetting.setTxtTurnPageAni(FX_TYPES[index]);
                        save();
                    }
                });
        // The bar starts from the stored fxDuration and limits new durations to 100–1000; each new
        // value is passed to setDuration.
        addSeek("动画时长", 100, 1000, ms.aniFXTxtNextPage.fxDuration, new OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                setting().mediaSetting.setDuration(value);
                save();
            }
        });
        addCheck("翻页声音", ms.enableSoundFX, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().mediaSetting.enableSoundFX = isChecked;
                save();
            }
        });
    }
}
