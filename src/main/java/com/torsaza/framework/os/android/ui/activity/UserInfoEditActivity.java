/*
 * Builds a scrollable form in code that shows either a login form or a profile editor, chosen by
 * ApplicationInfo.nbsApi.isAccountLogin() when the content view is created. Both screens share one
 * vertical LinearLayout, form. Each show method clears it and refills it through addEdit and
 * addButton, so switching account rebuilds the login form in place. Login goes through
 * UserLogingRegisterManager and profile saves go straight to nbsApi.updateUserInfo, while
 * registration, password recovery and password change open UserOSActivity pages. A finished login
 * sets userChanged, which setResult turns into RESULT_USER_CHANGED instead of RESULT_CANCELED.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.page.userpage.UserLogingRegisterManager;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 登录和个人资料. 用账号登录后可修改昵称和邮箱, 修改密码; 未用账号登录时显示登录表单.
 * 登录了(或切换了)账号时返回 RESULT_USER_CHANGED.
 */
public class UserInfoEditActivity extends BaseActivity {
    public static final int RESULT_USER_CHANGED = 1000;

    /**
     * Set only from the login callback and never cleared, so one finished login keeps the result
     * at RESULT_USER_CHANGED even after another switch.
     */
    private boolean userChanged = false;
    private UserLogingRegisterManager manager;
    /**
     * Every helper appends here; it must be assigned before showLogin or showProfile runs, since
     * both call removeAllViews on it.
     */
    private LinearLayout form;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        manager = new UserLogingRegisterManager(this);
        // Converts 16 dp to pixels, e.g. density 2.0 gives 32 px of padding on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad, pad, pad);
        ScrollView sv = new ScrollView(this);
        sv.addView(form);
        setContentView(sv);
        if (ApplicationInfo.nbsApi.isAccountLogin()) {
            showProfile();
        } else {
            showLogin();
        }
    }

    /**
     * Fills the field only when text is non-null and appends it to form, so the order of addEdit
     * and addButton calls is the order on screen.
     */
    private EditText addEdit(String hint, String text, int inputType) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setInputType(inputType);
        et.setSingleLine(true);
        if (text != null) {
            et.setText(text);
        }
        form.addView(et);
        return et;
    }

    private Button addButton(String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(l);
        form.addView(b);
        return b;
    }

    private void showLogin() {
        setTitle("登录");
        // Clearing first lets the profile screen's switch-account button call this without leaving
        // the old fields behind.
        form.removeAllViews();
        final EditText account = addEdit("手机号或账号", null, InputType.TYPE_CLASS_TEXT);
        final EditText password = addEdit("密码", null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addButton("登录", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is trimmed but the password is not, so leading or trailing spaces
                // stay part of the password.
                String user = account.getText().toString().trim();
                String pwd = password.getText().toString();
                if (StringUtil.isEmpty(user) || StringUtil.isEmpty(pwd)) {
                    ToastHelper.show(UserInfoEditActivity.this, "请输入账号和密码");
                    return;
                }
                manager.doManualLogin(user, pwd, new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        // Records success for setResult and also raises the global
                        // isUserInfoChange flag on AppManager; neither is posted to the UI thread.
                        userChanged = true;
                        AppManager.getInstance().isUserInfoChange = true;
                    }
                });
            }
        });
        addButton("手机号注册", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(UserOSActivity.getPageIntent(UserInfoEditActivity.this, UserOSActivity.PAGE_REGISTER));
            }
        });
        addButton("忘记密码", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(UserOSActivity.getPageIntent(UserInfoEditActivity.this,
                        UserOSActivity.PAGE_FIND_PASSWORD));
            }
        });
    }

    private void showProfile() {
        setTitle("个人资料");
        form.removeAllViews();
        // The cached info may be null. The account line then falls back to nbsApi.getUserName(),
        // and the nickname and email fields start empty.
        NBSUserInfo info = AppManager.getInstance().getUserInfo();
        TextView name = new TextView(this);
        name.setText("账号: " + (info != null && info.name != null ? info.name : ApplicationInfo.nbsApi.getUserName()));
        form.addView(name);
        final EditText nick = addEdit("昵称", info != null ? info.nickName : null, InputType.TYPE_CLASS_TEXT);
        final EditText email = addEdit("邮箱", info != null ? info.email : null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        addButton("保存资料", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh object carrying only nickname and email is sent, and both are sent even
                // when they are blank after trimming.
                NBSUserInfo newInfo = new NBSUserInfo();
                newInfo.nickName = nick.getText().toString().trim();
                newInfo.email = email.getText().toString().trim();
                saveProfile(newInfo);
            }
        });
        addButton("修改密码", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(UserOSActivity.getPageIntent(UserInfoEditActivity.this,
                        UserOSActivity.PAGE_CHANGE_PASSWORD));
            }
        });
        addButton("切换账号", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps to the login form inside this same activity; userChanged becomes true only
                // if that login then finishes.
                showLogin();
            }
        });
    }

    private void saveProfile(NBSUserInfo newInfo) {
        ApplicationInfo.nbsApi.updateUserInfo(this, newInfo, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                // Set directly in the callback, before the toast is posted to the UI thread.
                AppManager.getInstance().isUserInfoChange = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show(UserInfoEditActivity.this, "资料已保存");
                    }
                });
            }

            @Override
            public void onFailed(final NBSError err) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErr(UserInfoEditActivity.this, err);
                    }
                });
            }
        });
    }

    @Override
    protected int setResult(Bundle param) {
        // Only a finished login changes the result; saving the profile alone still yields
        // RESULT_CANCELED.
        return userChanged ? RESULT_USER_CHANGED : RESULT_CANCELED;
    }
}
