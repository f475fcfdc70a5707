/*
 * Builds the typesetting page: five check boxes and one three-way choice, each tied to a
 * TextTypeset field. Every change writes its field through setting() and then calls applyAndSave()
 * rather than save().
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torsaza.framework.model.viewer.config.TextTypeset;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * 排版: 首行缩进, 智能回车, 断词, 竖排, 段首空白, 简繁转换
 */
public class TypesettingPage extends BaseSettingPage {

    public TypesettingPage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        TextTypeset ts = setting().txtTypeset;
        addCheck("段首缩进", ts.isFirstLineIndent, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtTypeset.isFirstLineIndent = isChecked;
                applyAndSave();
            }
        });
        addCheck("智能回车(合并空行)", ts.isSmartEnter, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtTypeset.isSmartEnter = isChecked;
                applyAndSave();
            }
        });
        addCheck("英文单词不断开", ts.isWordBreak, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtTypeset.isWordBreak = isChecked;
                applyAndSave();
            }
        });
        // zipBlankCount is shown as a switch: any count above 0 reads as checked, and toggling
        // stores only 1 or 0. A stored 3 therefore becomes 1 once the box is cleared and checked
        // again.
        addCheck("去掉段首空白", ts.zipBlankCount > 0, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtTypeset.zipBlankCount = isChecked ? 1 : 0;
                applyAndSave();
            }
        });
        addCheck("竖排", ts.isVertical, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtTypeset.isVertical = isChecked;
                applyAndSave();
            }
        });
        // chineseCovertMode is used directly as the choice index, so its values 0, 1 and 2 must
        // follow the label order: no conversion, simplified to traditional, traditional to
        // simplified.
        addChoice("简繁转换", new String[]{"不转换", "简转繁", "繁转简"}, ts.chineseCovertMode,
                new OnChooseListener() {
                    @Override
                    public void onChoose(int index) {
                        setting().txtTypeset.chineseCovertMode = index;
                        applyAndSave();
                    }
                });
    }
}
