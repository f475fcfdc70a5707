/*
 * Hosts three account flows in one activity: phone registration, password recovery and password
 * change. The flow is picked by an int extra that getPageIntent writes and parseInputParam reads
 * back, defaulting to registration, and onSaveInstanceState keeps it. initContentView builds the
 * form in code for that page, so which views are non-null depends on page. The change-password
 * page has only pwdView and newPwdView. The other pages have phoneView, codeView and smsButton,
 * and registration also adds pwdView. Registration and recovery first request an SMS code through
 * UserLogingRegisterManager, which on success starts a 60-second lock on the code button. submit
 * then validates the input and calls the manager for the chosen page. Network callbacks post their
 * UI work back with runOnUiThread.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.page.userpage.UserLogingRegisterManager;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 账号操作: 手机号注册(PAGE_REGISTER), 找回密码(PAGE_FIND_PASSWORD), 修改密码(PAGE_CHANGE_PASSWORD).
 * 注册和找回密码先发短信验证码.
 */
public class UserOSActivity extends BaseActivity {
    public static final int PAGE_REGISTER = 0;
    public static final int PAGE_FIND_PASSWORD = 1;
    public static final int PAGE_CHANGE_PASSWORD = 2;
    /**
     * Bundle key shared by getPageIntent, parseInputParam and onSaveInstanceState.
     */
    private static final String INPUT_PARAM_PAGE = "IP_PAGE";
    /** 短信验证码的类型: 注册, 找回密码 */
    private static final String SMS_TYPE_REGISTER = "1";
    private static final String SMS_TYPE_FIND_PASSWORD = "2";
    /** 密码最短长度(NBSApi.changePassword 要求大于 5) */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private int page;
    private UserLogingRegisterManager manager;
    private EditText phoneView;
    private EditText codeView;
    private EditText pwdView;
    private EditText newPwdView;
    private Button smsButton;
    /**
     * Kept so onDestroy can cancel a countdown that is still running.
     */
    private CountDownTimer smsTimer;

    public static Intent getPageIntent(Context context, int page) {
        Intent intent = new Intent(context, UserOSActivity.class);
        intent.putExtra(INPUT_PARAM_PAGE, page);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; from an
        // Activity the page opens in the caller's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** 打开注册页 */
    public static void open(Context context) {
        // A null context is ignored and nothing opens.
        if (context != null) {
            context.startActivity(getPageIntent(context, PAGE_REGISTER));
        }
    }

    @Override
    protected void parseInputParam(Bundle savedInstanceState) {
        // Takes the page from the bundle it is given; without the key it falls back to
        // PAGE_REGISTER.
        page = savedInstanceState.getInt(INPUT_PARAM_PAGE, PAGE_REGISTER);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the page lets a recreated activity rebuild the same layout.
        outState.putInt(INPUT_PARAM_PAGE, page);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        manager = new UserLogingRegisterManager(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad, pad, pad);
        Button submit = new Button(this);
        // This branch never creates phoneView, codeView or smsButton, so they stay null for the
        // change-password page and no code button exists to call requestSmsCode.
        if (page == PAGE_CHANGE_PASSWORD) {
            setTitle("修改密码");
            pwdView = addEdit(form, "原密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            newPwdView = addEdit(form, "新密码(至少6位)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            submit.setText("确定修改");
        } else {
            setTitle(page == PAGE_FIND_PASSWORD ? "找回密码" : "手机号注册");
            phoneView = addEdit(form, "手机号", InputType.TYPE_CLASS_PHONE);
            LinearLayout codeRow = new LinearLayout(this);
            codeRow.setOrientation(LinearLayout.HORIZONTAL);
            codeView = new EditText(this);
            codeView.setHint("短信验证码");
            codeView.setInputType(InputType.TYPE_CLASS_NUMBER);
            // A width of 0 with weight 1 lets the code field take all the row space left of the
            // button.
            codeRow.addView(codeView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            smsButton = new Button(this);
            smsButton.setText("获取验证码");
            smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestSmsCode();
                }
            });
            codeRow.addView(smsButton);
            form.addView(codeRow);
            // The recovery page gets no password field, so pwdView stays null there.
            if (page == PAGE_REGISTER) {
                pwdView = addEdit(form, "密码(至少6位)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                submit.setText("注册");
            } else {
                submit.setText("下一步");
            }
        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        form.addView(submit);
        ScrollView sv = new ScrollView(this);
        sv.addView(form);
        setContentView(sv);
    }

    private EditText addEdit(LinearLayout form, String hint, int inputType) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setInputType(inputType);
        et.setSingleLine(true);
        form.addView(et);
        return et;
    }

    /**
     * Accepts exactly "1" followed by ten digits, e.g. "12345678901" matches while a 10-digit
     * number or one with a "+" prefix does not; null returns false.
     */
    static boolean isMobile(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    private void requestSmsCode() {
        String phone = phoneView.getText().toString().trim();
        if (!isMobile(phone)) {
            ToastHelper.show(this, "请输入正确的手机号");
            return;
        }
        // On the recovery page pwdView is null, so an empty password is sent. The length check
        // runs only for registration, so a short password is rejected before any SMS is requested.
        String pwd = pwdView != null ? pwdView.getText().toString() : "";
        if (page == PAGE_REGISTER && pwd.length() < MIN_PASSWORD_LENGTH) {
            ToastHelper.show(this, "密码至少6位");
            return;
        }
        // Disabled before the request to block repeat taps. It is enabled again by onFailed here
        // or, after a success, when the countdown finishes.
        smsButton.setEnabled(false);
        manager.doGetSmsCode(phone, page == PAGE_REGISTER ? SMS_TYPE_REGISTER : SMS_TYPE_FIND_PASSWORD, pwd,
                new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.show(UserOSActivity.this, "验证码已发送");
                                startSmsCountDown();
                            }
                        });
                    }

                    @Override
                    public void onFailed(final NBSError err) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                smsButton.setEnabled(true);
                                showErr(UserOSActivity.this, err);
                            }
                        });
                    }
                });
    }

    // 60 秒内不能再次获取验证码
    private void startSmsCountDown() {
        // Ticks every 1000 ms for 60000 ms; the label shows whole seconds left by integer
        // division, e.g. 42999 ms shows 42.
        smsTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                smsButton.setText((millisUntilFinished / 1000) + "秒");
            }

            @Override
            public void onFinish() {
                // Restores the original label and enables the button so a new code can be
                // requested.
                smsButton.setText("获取验证码");
                smsButton.setEnabled(true);
            }
        }.start();
    }

    private void submit() {
        // Password change needs no SMS code; the return after the request keeps the phone fields,
        // which are null on this page, from being read.
        if (page == PAGE_CHANGE_PASSWORD) {
            String oldPwd = pwdView.getText().toString();
            String newPwd = newPwdView.getText().toString();
            // The old password only has to be non-empty; the new one needs at least
            // MIN_PASSWORD_LENGTH characters, so a 5-character password is rejected.
            if (StringUtil.isEmpty(oldPwd) || newPwd.length() < MIN_PASSWORD_LENGTH) {
                ToastHelper.show(this, "新密码至少6位");
                return;
            }
            manager.doModifyPassword(oldPwd, newPwd, new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.show(UserOSActivity.this, "密码已修改");
                            // The page closes only on success; on failure the error is shown and
                            // the form stays open for another try.
                            finish();
                        }
                    });
                }

                @Override
                public void onFailed(final NBSError err) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErr(UserOSActivity.this, err);
                        }
                    });
                }
            });
            return;
        }
        String phone = phoneView.getText().toString().trim();
        String code = codeView.getText().toString().trim();
        // The code only has to be non-empty after trimming; its length and digits are not checked
        // here.
        if (!isMobile(phone) || StringUtil.isEmpty(code)) {
            ToastHelper.show(this, "请输入手机号和验证码");
            return;
        }
        if (page == PAGE_REGISTER) {
            String pwd = pwdView.getText().toString();
            if (pwd.length() < MIN_PASSWORD_LENGTH) {
                ToastHelper.show(this, "密码至少6位");
                return;
            }
            // No callback is passed, so what follows a registration is left to the manager and
            // nothing more runs in this activity.
            manager.doRegister(phone, pwd, code, UserLogingRegisterManager.WHERE_REGISTER_PAGE);
        } else {
            // 验证通过后打开重设密码界面
            manager.doRegister(phone, "", code, UserLogingRegisterManager.WHERE_FIND_PASSWORD);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops any further onTick or onFinish calls from touching smsButton after the
        // activity is destroyed.
        if (smsTimer != null) {
            smsTimer.cancel();
        }
        super.onDestroy();
    }
}
