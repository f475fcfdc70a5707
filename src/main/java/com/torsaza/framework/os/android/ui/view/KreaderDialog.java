/*
 * Shows a title and a selectable message in a title-less dialog with a single OK button.
 * show(title, message) fills both texts before displaying, and the dialog can be closed with OK or
 * a touch outside it.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain reader message dialog: a title, a message the user can select and copy, and an OK
 * button.
 */
public class KreaderDialog extends Dialog {

    private final TextView titleView;

    private final TextView messageView;

    public KreaderDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // One padding of 16 dp, converted to pixels, is used around the content; half of it spaces
        // the message above and below.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(0xFF212121);
        root.addView(titleView);
        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setTextColor(0xFF757575);
        // Selectable text lets the user long-press to copy the message.
        messageView.setTextIsSelectable(true);
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(messageView);
        Button ok = new Button(context);
        // Uses the platform's own OK string, so its language follows the system locale rather than
        // the app's resources.
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(ok);
        setContentView(root);
        // A touch outside the dialog dismisses it, just as OK does.
        setCanceledOnTouchOutside(true);
    }

    public void show(String title, String message) {
        titleView.setText(title);
        messageView.setText(message);
        show();
    }
}
