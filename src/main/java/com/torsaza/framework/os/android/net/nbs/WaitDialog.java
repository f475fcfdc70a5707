package com.torsaza.framework.os.android.net.nbs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

/**
 * Modal wait dialog shown during requests. A cancelable dialog is closed by the back key, which
 * sets backToCancel. With a show delay the dialog appears only when the wait lasts longer than
 * that many milliseconds.
 */
public class WaitDialog extends Dialog implements IFeedbackUI {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int showDelay;
    private TextView messageView;
    private boolean backToCancel;
    private boolean pendingShow;

    private final Runnable delayedShow = new Runnable() {
        @Override
        public void run() {
            if (pendingShow) {
                pendingShow = false;
                WaitDialog.super.show();
            }
        }
    };

    public WaitDialog(Context context, boolean cancelable) {
        this(context, 0, cancelable);
    }

    /**
     * @param showDelay milliseconds to wait before the dialog appears; 0 shows it at once
     */
    public WaitDialog(Context context, int showDelay, boolean cancelable) {
        super(context);
        this.showDelay = Math.max(0, showDelay);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        messageView = new TextView(context);
        messageView.setPadding(pad, 0, 0, 0);
        messageView.setText(R.string.please_wait);
        layout.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    /** True when the user closed the dialog with the back key since the last reset. */
    public boolean getBackToCancel() {
        return backToCancel;
    }

    public void setBackToCancel(boolean backToCancel) {
        this.backToCancel = backToCancel;
    }

    @Override
    public void show() {
        if (showDelay > 0) {
            if (!pendingShow && !isShowing()) {
                pendingShow = true;
                handler.postDelayed(delayedShow, showDelay);
            }
        } else {
            super.show();
        }
    }

    @Override
    public void hide() {
        // A delayed show that has not happened yet is dropped.
        pendingShow = false;
        handler.removeCallbacks(delayedShow);
        super.hide();
    }

    @Override
    public void cancel() {
        backToCancel = true;
        pendingShow = false;
        handler.removeCallbacks(delayedShow);
        super.cancel();
    }

    @Override
    public void dismiss() {
        pendingShow = false;
        handler.removeCallbacks(delayedShow);
        super.dismiss();
    }
}
