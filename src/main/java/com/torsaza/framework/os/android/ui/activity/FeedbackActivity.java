/*
 * Builds a feedback form in code and shows earlier feedback with support replies below it.
 * initContentView lays out the text fields, the submit button and an empty history list inside one
 * ScrollView, then loadFeedbacks asks ApplicationInfo.nbsApi for the user's earlier feedback and
 * appends text lines per item. submit checks the suggestion, disables the button while a
 * WaitDialog is shown, and sends the suggestion, QQ and mobile number with the token. Success
 * closes the screen; failure re-enables the button and shows the error.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.FeedbackBean;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.List;

/**
 * 意见反馈: 填写意见和联系方式(QQ, 手机)后提交给服务器; 下面列出以前的反馈和客服回复
 */
public class FeedbackActivity extends BaseActivity {
    private EditText suggestionView;
    private EditText qqView;
    private EditText mobileView;
    private Button submitButton;
    private LinearLayout feedbackList;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle("意见反馈");
        // 16dp converted to pixels, e.g. 32 on a density-2.0 screen; the cast truncates any
        // fraction.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad, pad, pad);
        suggestionView = new EditText(this);
        suggestionView.setHint("请输入您的意见或建议");
        suggestionView.setMinLines(5);
        suggestionView.setGravity(Gravity.TOP | Gravity.LEFT);
        form.addView(suggestionView);
        qqView = new EditText(this);
        qqView.setHint("QQ(选填)");
        qqView.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(qqView);
        mobileView = new EditText(this);
        mobileView.setHint("手机号(选填)");
        mobileView.setInputType(InputType.TYPE_CLASS_PHONE);
        form.addView(mobileView);
        submitButton = new Button(this);
        submitButton.setText("提交");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        form.addView(submitButton);
        // Stays empty until the earlier-feedback request returns and addText fills it.
        feedbackList = new LinearLayout(this);
        feedbackList.setOrientation(LinearLayout.VERTICAL);
        form.addView(feedbackList);
        // One ScrollView wraps both the form and the history so they scroll together.
        ScrollView sv = new ScrollView(this);
        sv.addView(form);
        setContentView(sv);
        loadFeedbacks();
    }

    private void loadFeedbacks() {
        String token = ApplicationInfo.nbsApi.getToken();
        // A missing token is sent as an empty string rather than null; null is passed where submit
        // passes its WaitDialog.
        ApplicationInfo.nbsApi.getUserFeedbackDetails(this, token == null ? "" : token, new NBSApiCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onFinished(Object result) {
                // A null result leaves the history empty; only onFinished is overridden for this
                // request.
                if (result == null) {
                    return;
                }
                // The result is cast unchecked to a list of FeedbackBean; each item adds one line
                // with time and content, plus a second line when a reply exists.
                for (FeedbackBean bean : (List<FeedbackBean>) result) {
                    addText(bean.submitTime + "  " + bean.content);
                    if (!StringUtil.isEmpty(bean.reply)) {
                        addText("客服回复: " + bean.reply);
                    }
                }
            }
        }, null);
    }

    private void addText(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        feedbackList.addView(tv);
    }

    private void submit() {
        String suggestion = suggestionView.getText().toString().trim();
        // Only the suggestion is required; QQ and mobile may be empty after trimming.
        if (StringUtil.isEmpty(suggestion)) {
            ToastHelper.show(this, "请输入意见内容");
            return;
        }
        // Disabled while the request runs; only the failure path enables it again, since success
        // finishes the screen.
        submitButton.setEnabled(false);
        final WaitDialog wait = new WaitDialog(this, true);
        String token = ApplicationInfo.nbsApi.getToken();
        ApplicationInfo.nbsApi.submitUserFeedback(this, suggestion, qqView.getText().toString().trim(),
                mobileView.getText().toString().trim(), token == null ? "" : token, new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        // The dialog, toast and finish are posted through runOnUiThread so they
                        // run on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wait.hide();
                                ToastHelper.show(FeedbackActivity.this, "提交成功, 谢谢您的反馈");
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailed(final NBSError err) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wait.hide();
                                // The form becomes usable again before the error is shown, so the
                                // user can retry.
                                submitButton.setEnabled(true);
                                showErr(FeedbackActivity.this, err);
                            }
                        });
                    }
                }, wait);
    }
}
