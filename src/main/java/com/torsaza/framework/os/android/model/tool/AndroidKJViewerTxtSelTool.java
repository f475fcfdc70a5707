/*
 * Lets the user adjust a text selection and act on it. onActive shows the action bar, and each
 * touch down picks which end of the selection stays fixed as anchor. A move beyond
 * ToolConstant.TOUCH_SLOP hides the bar and rebuilds the selection between anchor and the touched
 * position. Touch up either shows the bar again or, after a tap outside the selection, hides it
 * and calls setDefaultTool. The active flag keeps showActions from building a bar after
 * deactivation, and popup holds the one bar on screen.
 */
package com.torsaza.framework.os.android.model.tool;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextRange;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.ToolConstant;
import com.torsaza.framework.os.android.util.AndroidUtil;

/**
 * 文字选择工具：拖动选择范围的一端改变选择，松开后在选择处显示"复制、分享、标注"；
 * 点在选择之外则退出选择。
 */
public class AndroidKJViewerTxtSelTool implements IKJViewerTool {
    /**
     * The text position that stays fixed while dragging, chosen again from the current selection
     * on every touch down.
     */
    private long anchor;
    private int downX;
    private int downY;
    private boolean dragging;
    private boolean active;
    private PopupWindow popup;

    @Override
    public Object getName() {
        return ToolConstant.TXT_SEL_TOOL;
    }

    @Override
    public void onActive(KJViewer viewer) {
        active = true;
        dragging = false;
        showActions(viewer);
    }

    @Override
    public void onDeactive(KJViewer viewer) {
        active = false;
        dragging = false;
        hideActions();
    }

    /**
     * Returns null whenever the viewer's document is not a TextDocument, and each touch handler
     * then returns false.
     */
    private static TextDocument textDoc(KJViewer viewer) {
        return viewer.doc instanceof TextDocument ? (TextDocument) viewer.doc : null;
    }

    @Override
    public boolean onTouchDown(KJViewer viewer, int x, int y) {
        TextDocument doc = textDoc(viewer);
        // Without a selection, the tool does not take the touch.
        if (doc == null || doc.getSelection() == null) {
            return false;
        }
        downX = x;
        downY = y;
        dragging = false;
        TextRange sel = doc.getSelection();
        long pos = doc.getPosAt(x, y);
        // 按下处离哪一端近就拖动哪一端，另一端不动
        if (pos >= 0 && Math.abs(pos - sel.begin) < Math.abs(pos - sel.end)) {
            anchor = sel.end;
        } else {
            anchor = sel.begin;
        }
        return true;
    }

    @Override
    public boolean onTouchMove(KJViewer viewer, int x, int y) {
        TextDocument doc = textDoc(viewer);
        if (doc == null) {
            return false;
        }
        if (!dragging && (Math.abs(x - downX) > ToolConstant.TOUCH_SLOP || Math.abs(y - downY) > ToolConstant.TOUCH_SLOP)) {
            dragging = true;
            hideActions();
        }
        if (dragging) {
            long pos = doc.getPosAt(x, y);
            if (pos >= 0) {
                // On the forward side the touched character is included: anchor 20 and pos 25 give
                // [20, 26), while pos 15 gives [15, 20). A pos below 0 leaves the last selection
                // unchanged.
                doc.setSelection(pos >= anchor ? new TextRange(anchor, pos + 1) : new TextRange(pos, anchor));
                viewer.refresh(false, null);
            }
        }
        return true;
    }

    @Override
    public boolean onTouchUp(KJViewer viewer, int x, int y) {
        TextDocument doc = textDoc(viewer);
        if (doc == null) {
            return false;
        }
        if (dragging) {
            dragging = false;
            showActions(viewer);
            return true;
        }
        // The tap test uses the selection's bounding rectangle with its edges included. With no
        // selection, bound is null and the tap always leads to setDefaultTool.
        Rect bound = doc.getSelection() == null ? null : doc.getSelectionBound(doc.getSelection());
        if (bound != null && x >= bound.left && x <= bound.right && y >= bound.top && y <= bound.bottom) {
            showActions(viewer);
        } else {
            hideActions();
            doc.setDefaultTool();
        }
        return true;
    }

    /**
     * Clearing popup after dismissing lets showActions and hideActions run repeatedly without
     * touching a window that is already gone.
     */
    private void hideActions() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    // 在选择范围上方显示操作条
    private void showActions(final KJViewer viewer) {
        hideActions();
        final TextDocument doc = textDoc(viewer);
        if (!active || doc == null || doc.getSelection() == null || !(viewer.getOwner() instanceof View)) {
            return;
        }
        final View host = (View) viewer.getOwner();
        // A view without a window token is not attached to a window, and a PopupWindow cannot be
        // shown from it.
        if (host.getWindowToken() == null) {
            return;
        }
        final Context ctx = host.getContext();
        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0xee333333);
        String[] names = { "复制", "分享", "标注" };
        for (int i = 0; i < names.length; i++) {
            // which is a final copy of i for the listener: 0 copies, 1 shares, and 2 adds an
            // annotation.
            final int which = i;
            TextView item = new TextView(ctx);
            item.setText(names[i]);
            item.setTextColor(Color.WHITE);
            item.setTextSize(16);
            // Padding scales with ToolConstant.DENSITY; at density 2 it is 20 px at top and bottom
            // and 40 px at the sides.
            int pad = (int) (10 * ToolConstant.DENSITY);
            item.setPadding(pad * 2, pad, pad * 2, pad);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected text is read before the bar is hidden, and every action ends
                    // with setDefaultTool.
                    String text = doc.getSelectedText();
                    hideActions();
                    if (which == 0) {
                        AndroidUtil.copyToClipboard(ctx, text);
                    } else if (which == 1) {
                        AndroidUtil.shareText(ctx, text);
                    } else {
                        // 颜色 0 表示用主题中的批注颜色
                        doc.addAnnotation(text, 0);
                        doc.saveAnnotations();
                    }
                    doc.setDefaultTool();
                }
            });
            bar.addView(item);
        }
        popup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(false);
        Rect bound = doc.getSelectionBound(doc.getSelection());
        int y = 0;
        if (bound != null) {
            // The bar sits 48 dp above the selection, or 8 dp below it when above would fall past
            // the host's top. At density 2 with top 60 and bottom 100, 60 - 96 is negative, so y
            // becomes 100 + 16 = 116. With no bound, y stays 0.
            y = bound.top - (int) (48 * ToolConstant.DENSITY);
            if (y < 0) {
                y = bound.bottom + (int) (8 * ToolConstant.DENSITY);
            }
        }
        int[] loc = new int[2];
        host.getLocationInWindow(loc);
        // loc[1] adds the host's top within its window to y, because with Gravity.TOP the offset
        // counts from the top of the window. The bar is centered horizontally.
        popup.showAtLocation(host, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, loc[1] + y);
    }
}
