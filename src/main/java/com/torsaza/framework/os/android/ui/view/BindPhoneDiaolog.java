/*
 * A dialog suggesting the user bind a phone number, laid out in code as a title, a message and a
 * row of two buttons from DialogLayout.buttons; both buttons share one click handler.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.activity.WebBookListActivity;

/**
 * Suggests binding a phone number to the account; "去绑定" opens the user center page where the
 * number is bound, "以后再说" just closes.
 */
public class BindPhoneDiaolog extends Dialog implements View.OnClickListener {

    private final Activity activity;

    private final Button bindBtn;

    public BindPhoneDiaolog(Activity activity) {
        super(activity);
        this.activity = activity;
        // Requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(activity);
        title.setText(R.string.tips_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(0xFF212121);
        root.addView(title);
        TextView msg = new TextView(activity);
        msg.setText("为了您的账户安全，建议绑定手机号，绑定后可用手机号登录和找回密码。");
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        msg.setTextColor(0xFF757575);
        msg.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(msg);
        // Index 0 is the first text, "去绑定"; keeping it lets onClick tell it from "以后再说".
        bindBtn = DialogLayout.buttons(root, this, "去绑定", "以后再说")[0];
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        // The dialog closes on either button before anything else happens.
        dismiss();
        // The user center page opens only when nbsApi is set and returns a URL for this activity;
        // otherwise the bind button just closes the dialog like the other one.
        if (v == bindBtn && ApplicationInfo.nbsApi != null) {
            String url = ApplicationInfo.nbsApi.getUserUrl(activity);
            if (url != null) {
                WebBookListActivity.open(activity, url, null, null, R.string.recent_page_book_store);
            }
        }
    }
}
