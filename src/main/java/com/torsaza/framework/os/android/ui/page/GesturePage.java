package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.widget.CompoundButton;

import com.torsaza.framework.model.viewer.config.TextGestureSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * 手势: 点击翻页的分区方式和各种滑动手势的开关
 */
public class GesturePage extends BaseSettingPage {

    public GesturePage(Activity activity, AndroidKJViewer viewer) {
        super(activity, viewer);
    }

    @Override
    protected void build() {
        TextGestureSetting gt = setting().txtGesture;
        addChoice("点击翻页", new String[]{"左右分区", "上下分区", "全屏下一页"}, gt.gtclkMode, new OnChooseListener() {
            @Override
            public void onChoose(int index) {
                setting().txtGesture.gtclkMode = index;
                save();
            }
        });
        addCheck("左右滑动翻页", gt.gtl2rIsTurnPage, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtGesture.gtl2rIsTurnPage = isChecked;
                save();
            }
        });
        addCheck("上下滑动滚屏", gt.gtt2bIsAniScroll, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtGesture.gtt2bIsAniScroll = isChecked;
                save();
            }
        });
        addCheck("左侧上下滑动调节亮度", gt.gtlt2lbIsAdjustBrightness, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtGesture.gtlt2lbIsAdjustBrightness = isChecked;
                save();
            }
        });
        addCheck("右侧上下滑动调节字号", gt.gtrt2tbIsDynaimcZoom, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtGesture.gtrt2tbIsDynaimcZoom = isChecked;
                save();
            }
        });
        addCheck("双指缩放字号", gt.gtMultiPtsZoom, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtGesture.gtMultiPtsZoom = isChecked;
                save();
            }
        });
        addCheck("点击屏幕中间显示菜单", gt.gtShowMenu, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                setting().txtGesture.gtShowMenu = isChecked;
                save();
            }
        });
    }
}
