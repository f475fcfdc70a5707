package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

/**
 * A SimpleActionBar shown in a popup window at the bottom of a screen. The latest popup shown is
 * kept, so a page change can ask whether one is up and close it.
 */
public class PopupSimpleActionBar extends PopupWindow {

    private static WeakReference<PopupSimpleActionBar> latest;

    public static boolean isShown() {
        PopupSimpleActionBar p = latest != null ? latest.get() : null;
        return p != null && p.isShowing();
    }

    public static void dismissLatestDialog() {
        PopupSimpleActionBar p = latest != null ? latest.get() : null;
        latest = null;
        if (p != null && p.isShowing()) {
            p.dismiss();
        }
    }
}
