package com.torsaza.framework.os.android.ui.view;

import android.app.Activity;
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
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.activity.WebBookListActivity;

/**
 * Points the user to the welfare (activity) page; "去看看" opens it, which needs a login.
 */
public class FuliDialog extends Dialog implements View.OnClickListener {

    private final Button goBtn;

    public FuliDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView msg = new TextView(context);
        msg.setText("新的福利活动已上线，快去看看吧！");
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        msg.setTextColor(0xFF212121);
        msg.setPadding(0, 0, 0, pad / 2);
        root.addView(msg);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        goBtn = new Button(context);
        goBtn.setText("去看看");
        goBtn.setOnClickListener(this);
        Button closeBtn = new Button(context);
        closeBtn.setText(R.string.guide_close);
        closeBtn.setOnClickListener(this);
        buttons.addView(goBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(closeBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        Activity activity = getOwnerActivity();
        if (v == goBtn && activity != null && ApplicationInfo.nbsApi != null) {
            String url = ApplicationInfo.nbsApi.getActivityUrl(activity);
            if (url != null) {
                WebBookListActivity.open(activity, url, null, null, R.string.recent_page_book_store);
            }
        }
    }
}
