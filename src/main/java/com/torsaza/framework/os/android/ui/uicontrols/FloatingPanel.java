package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A transparent layer over the reader that holds one floating content view at a time (such as
 * the toolbar of a text selection).
 */
public class FloatingPanel extends FrameLayout {

    public FloatingPanel(Context context) {
        super(context);
    }

    public void clearContentView() {
        removeAllViews();
    }
}
