/*
 * Static helpers that build dialog content in code: root makes the padded vertical container, and
 * message and buttons append to it, so the content stacks top to bottom in call order.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 代码搭建的对话框共用的布局：竖排、四周留边的根布局，正文，以及一行平分宽度的按钮
 */
final class DialogLayout {

    /**
     * Private, so the class only serves its static helpers.
     */
    private DialogLayout() {
    }

    /** 竖排的根布局，四周留 16dp */
    static LinearLayout root(Context context) {
        // 16dp in pixels, e.g. 32px at density 2; the cast drops any fraction.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        return root;
    }

    /** 在根布局里加一段正文 */
    static TextView message(LinearLayout root) {
        TextView message = new TextView(root.getContext());
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setTextColor(0xFF212121);
        root.addView(message);
        return message;
    }

    /** 在根布局里加一行按钮，按钮平分宽度，点击都交给 listener */
    static Button[] buttons(LinearLayout root, View.OnClickListener listener, CharSequence... texts) {
        LinearLayout row = new LinearLayout(root.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Returned in the same order as texts, so a caller finds a button by its text's index; no
        // texts gives an empty row.
        Button[] buttons = new Button[texts.length];
        for (int i = 0; i < texts.length; i++) {
            buttons[i] = new Button(root.getContext());
            buttons[i].setText(texts[i]);
            buttons[i].setOnClickListener(listener);
            row.addView(buttons[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(row);
        return buttons;
    }
}
