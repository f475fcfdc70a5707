package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;

import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * The reader's page-turning panel: turn pages, drag (scroll) mode, and the gesture settings.
 */
public class KReaderSetShowMethod extends KReaderSetPanel {

    public KReaderSetShowMethod(Context context, AndroidKJViewer viewer) {
        super(context, viewer, new String[] {"翻页模式", "拖动模式", "手势设置"});
    }

    @Override
    protected void onItemClick(int index) {
        switch (index) {
            case 0:
                viewer.changePageMode(true);
                break;
            case 1:
                viewer.changePageMode(false);
                break;
            case 2:
                viewer.onViewerCmd(103);
                break;
        }
    }
}
