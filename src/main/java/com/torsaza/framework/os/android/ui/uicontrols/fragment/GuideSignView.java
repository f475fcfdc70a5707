/*
 * Builds a horizontal strip in code, with a tip text, a sign button and a close button, and keeps
 * it hidden until initSignDatas shows it. A click on the sign button sends the sign request
 * through ApplicationInfo.nbsApi, and the signing flag blocks a second request while one is
 * pending. On success the strip marks the user as signed in SignManager, toasts the server's
 * message and hides itself, passing the new SignInfo. On failure it enables the button again and
 * shows the error. The button change and the hiding are both posted to the view.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.SignInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.sign.SignManager;

/**
 * The daily sign-in strip on top of the shelf: the days signed in a row and a sign button. After
 * signing, or on close, the hide callback is called (with the new SignInfo, or null on close).
 */
public class GuideSignView extends LinearLayout implements View.OnClickListener {

    private final TextView tipView;

    private final Button signBtn;

    private final Button closeBtn;

    private NBSApiCallback hideCallback;

    private boolean signing;

    public GuideSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The paddings are in dp, converted with the screen density; at density 2, 12 dp becomes
        // 24 px and 8 dp becomes 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding((int) (12 * density), (int) (8 * density), (int) (12 * density), (int) (8 * density));
        tipView = new TextView(context);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tipView.setTextColor(0xFF212121);
        // A width of 0 with weight 1 gives the tip all the space the two wrap-sized buttons leave
        // over.
        addView(tipView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        signBtn = new Button(context);
        signBtn.setText("签到");
        signBtn.setOnClickListener(this);
        addView(signBtn);
        closeBtn = new Button(context);
        closeBtn.setText(R.string.guide_close);
        closeBtn.setOnClickListener(this);
        addView(closeBtn);
        // The strip starts hidden; only initSignDatas makes it visible.
        setVisibility(View.GONE);
    }

    public void setHideCallback(NBSApiCallback callback) {
        this.hideCallback = callback;
    }

    /**
     * Shows the sign strip for a user who has not signed today (issn 1) and returns true; for any
     * other state it stays hidden and returns false.
     */
    public boolean initSignDatas(SignInfo info) {
        if (info == null || info.getIssn() != 1) {
            setVisibility(View.GONE);
            return false;
        }
        // With sday 5 and a non-empty ms of "m", the tip reads "已连续签到5天，m"; with ms empty or null,
        // it ends after "天".
        String tip = "已连续签到" + info.getSday() + "天";
        if (info.getMs() != null && info.getMs().length() > 0) {
            tip = tip + "，" + info.getMs();
        }
        tipView.setText(tip);
        signBtn.setEnabled(true);
        setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == closeBtn) {
            hide(null);
        } else if (v == signBtn && !signing && ApplicationInfo.nbsApi != null) {
            signing = true;
            signBtn.setEnabled(false);
            ApplicationInfo.nbsApi.subbmitUserSign(getContext(), new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    signing = false;
                    // A result that is not a SignInfo is handled as a failure: the button is
                    // enabled again and the error is shown with null.
                    SignInfo info = result instanceof SignInfo ? (SignInfo) result : null;
                    if (info != null) {
                        // Records the sign-in before the strip is hidden, so the state is set by
                        // the time hideCallback runs.
                        SignManager.getInstance().setSignState(true);
                        if (info.getMs() != null) {
                            ToastHelper.show(getContext(), info.getMs());
                        }
                        hide(info);
                    } else {
                        enableSign();
                        showErr(getContext(), null);
                    }
                }

                @Override
                public void onFailed(NBSError err) {
                    signing = false;
                    enableSign();
                    showErr(getContext(), err);
                }
            }, null);
        }
    }

    /**
     * Posted through the view, so the button changes on the UI thread whichever thread the request
     * callback runs on.
     */
    private void enableSign() {
        post(new Runnable() {
            @Override
            public void run() {
                signBtn.setEnabled(true);
            }
        });
    }

    /**
     * Close passes null and a successful sign passes the SignInfo, which lets hideCallback tell
     * the two apart. The hiding and the callback are posted to the view's thread in that order.
     */
    private void hide(final Object result) {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
                if (hideCallback != null) {
                    hideCallback.onFinished(result);
                }
            }
        });
    }
}
