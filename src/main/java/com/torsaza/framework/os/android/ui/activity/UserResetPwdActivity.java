/*
 * Second step of a password reset: the mobile number and code come in under the keys "mob" and
 * "code", a form built in code takes the new password twice, and submit checks it before passing
 * the mobile, password and code to UserLogingRegisterManager.doRegister in its reset-password
 * mode.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torsaza.framework.os.android.ui.page.userpage.UserLogingRegisterManager;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

/**
 * 找回密码的第二步: 短信验证通过后(启动参数 mob 和 code)设置新密码, 成功后登录.
 */
public class UserResetPwdActivity extends BaseActivity {
    private static final int MIN_PASSWORD_LENGTH = 6;

    private String mobile;
    private String code;
    private EditText pwdView;
    private EditText pwdAgainView;

    @Override
    protected void parseInputParam(Bundle savedInstanceState) {
        // A missing key leaves the field null; submit catches that case and sends no request.
        mobile = savedInstanceState.getString("mob");
        code = savedInstanceState.getString("code");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in parseInputParam, or the number and code are lost
        // when the activity is recreated.
        outState.putString("mob", mobile);
        outState.putString("code", code);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle("重设密码");
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad, pad, pad);
        pwdView = new EditText(this);
        pwdView.setHint("新密码(至少6位)");
        pwdView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(pwdView);
        pwdAgainView = new EditText(this);
        pwdAgainView.setHint("再输入一次");
        pwdAgainView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(pwdAgainView);
        Button submit = new Button(this);
        submit.setText("确定");
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        form.addView(submit);
        setContentView(form);
    }

    private void submit() {
        String pwd = pwdView.getText().toString();
        // Checks run in order and stop at the first failure. For example "abc12" has length 5,
        // below 6, so only the length toast shows and the match is not checked.
        if (pwd.length() < MIN_PASSWORD_LENGTH) {
            ToastHelper.show(this, "密码至少6位");
            return;
        }
        if (!pwd.equals(pwdAgainView.getText().toString())) {
            ToastHelper.show(this, "两次输入的密码不一致");
            return;
        }
        // Without the verified number and code a request cannot succeed, so the page closes and
        // the user must fetch a new code.
        if (mobile == null || code == null) {
            ToastHelper.show(this, "验证信息已失效, 请重新获取验证码");
            finish();
            return;
        }
        new UserLogingRegisterManager(this).doRegister(mobile, pwd, code,
                UserLogingRegisterManager.WHERE_RESET_PASSWORD);
    }
}
