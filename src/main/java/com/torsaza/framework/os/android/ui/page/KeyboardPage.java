package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;

import com.torsaza.framework.model.viewer.config.KeyboardSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * 翻页键: 音量键在文本和图片阅读中的功能
 */
public class KeyboardPage extends BaseSettingPage {
    private static final String[] KEY_FN_NAMES = {"不使用", "上一页", "下一页"};
    private static final int[] KEY_FNS = {KeyboardSetting.KEY_NONE, KeyboardSetting.KEY_PREV_PAGE,
            KeyboardSetting.KEY_NEXT_PAGE};

    public KeyboardPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        addKey("文本: 音量+", setting().txtKeyboard, true);
        addKey("文本: 音量-", setting().txtKeyboard, false);
        addKey("图片: 音量+", setting().picKeyboard, true);
        addKey("图片: 音量-", setting().picKeyboard, false);
    }

    private void addKey(String label, final KeyboardSetting ks, final boolean volUp) {
        int cur = volUp ? ks.keyVolUp : ks.keyVolDown;
        addChoice(label, KEY_FN_NAMES, indexOf(KEY_FNS, cur), new OnChooseListener() {
            @Override
            public void onChoose(int index) {
                if (volUp) {
                    ks.keyVolUp = KEY_FNS[index];
                } else {
                    ks.keyVolDown = KEY_FNS[index];
                }
                save();
            }
        });
    }
}
