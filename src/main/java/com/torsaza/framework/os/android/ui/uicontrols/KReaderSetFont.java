package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;

import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * The reader's font panel: font choice, typesetting and the page look settings.
 */
public class KReaderSetFont extends KReaderSetPanel {

    public KReaderSetFont(Context context, AndroidKJViewer viewer) {
        super(context, viewer, new String[] {"字体", "排版", "界面设置"});
    }

    @Override
    protected void onItemClick(int index) {
        switch (index) {
            case 0:
                viewer.onCmd_Font();
                break;
            case 1:
                viewer.onCmd_TypesetType();
                break;
            case 2:
                viewer.onViewerCmd(152);
                break;
        }
    }
}
