package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.view.View;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

/**
 * A SimpleActionBar shown in a popup window at the bottom of a screen. The latest popup shown is
 * kept, so a page change can ask whether one is up and close it.
 */
public class PopupSimpleActionBar extends PopupWindow {

    private static WeakReference<PopupSimpleActionBar> latest;

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        latest = new WeakReference<>(this);
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        latest = new WeakReference<>(this);
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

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
