package com.torsaza.framework.sign;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.data.NewComerTask;

/**
 * Welcomes a new user with the newcomer task's message; "去签到" opens the sign-in center.
 */
public class SignNewUserDlg extends Dialog implements View.OnClickListener {

    private final Button signBtn;

    public SignNewUserDlg(Context context, NewComerTask task) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView msg = new TextView(context);
        String text = task != null && task.getMs() != null ? task.getMs() : "欢迎新用户，每日签到可领取书券！";
        msg.setText(text);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        msg.setTextColor(0xFF212121);
        msg.setPadding(0, 0, 0, pad / 2);
        root.addView(msg);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        signBtn = new Button(context);
        signBtn.setText("去签到");
        signBtn.setOnClickListener(this);
        Button closeBtn = new Button(context);
        closeBtn.setText(R.string.guide_close);
        closeBtn.setOnClickListener(this);
        buttons.addView(signBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(closeBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v == signBtn) {
            SignManager.getInstance().openSignCenter(getContext());
        }
    }
}
