package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;

import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * The reader's theme panel: themes and backgrounds, day/night and brightness. The viewer is set
 * with setKJViewer.
 */
public class KReaderSetTheme extends KReaderSetPanel {

    public KReaderSetTheme(Context context) {
        super(context, null, new String[] {"主题", "日夜切换", "亮度"});
    }

    public void setKJViewer(AndroidKJViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    protected void onItemClick(int index) {
        switch (index) {
            case 0:
                viewer.onCmd_ThemeSetting();
                break;
            case 1:
                viewer.onViewerCmd(144);
                break;
            case 2:
                viewer.onCmd_AdjustBrightness();
                break;
        }
    }
}
