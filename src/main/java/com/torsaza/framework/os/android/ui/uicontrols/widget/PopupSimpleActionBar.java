package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

/**
 * A SimpleActionBar shown in a popup window at the bottom of a screen. The latest popup shown is
 * kept, so a page change can ask whether one is up and close it.
 */
public class PopupSimpleActionBar extends PopupWindow {

    private static WeakReference<PopupSimpleActionBar> latest;

    private final SimpleActionBar actionBar;

    public PopupSimpleActionBar(Context context) {
        super(context);
        actionBar = new SimpleActionBar(context);
        setContentView(actionBar);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public SimpleActionBar getActionBar() {
        return actionBar;
    }

    /**
     * Shows the bar along the bottom of parent's window and makes it the latest popup.
     */
    public void show(View parent) {
        dismissLatestDialog();
        actionBar.layoutItems();
        showAtLocation(parent, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        latest = new WeakReference<PopupSimpleActionBar>(this);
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
