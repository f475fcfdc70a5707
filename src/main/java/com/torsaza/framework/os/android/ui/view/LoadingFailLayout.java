package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown over a page that failed to load: a message and a reload button, whose click goes to the
 * listener set with setOnReloadClickListener.
 */
public class LoadingFailLayout extends LinearLayout {

    private final Button reloadBtn;

    public LoadingFailLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        TextView tip = new TextView(context);
        tip.setText("内容加载失败，请检查网络后重试");
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tip.setTextColor(0xFF757575);
        tip.setGravity(Gravity.CENTER);
        addView(tip);
        reloadBtn = new Button(context);
        reloadBtn.setText("重新加载");
        addView(reloadBtn);
    }

    public void setOnReloadClickListener(View.OnClickListener listener) {
        reloadBtn.setOnClickListener(listener);
    }
}
