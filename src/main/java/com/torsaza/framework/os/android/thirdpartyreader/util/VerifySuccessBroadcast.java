/*
 * Keeps the He reader verification status in one static field and reports its completion as a
 * broadcast limited to this app. setVerifyStatus records a result; completeNotify sends the
 * broadcast. Each receiver created before that broadcast reads the static status once,
 * unregisters, and calls its listener.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

/**
 * 和阅读短信登录的验证结果。状态：100 登录成功，101 登录失败，102 验证中（短信已发出，
 * 等待验证）。completeNotify 发出广播，创建时注册的接收者收到一次后注销自己并回调 listener。
 */
public class VerifySuccessBroadcast extends BroadcastReceiver {
    /** 和阅读登录验证完成的广播 */
    public static final String ACTION_VERIFY_COMPLETE = "com.torsaza.hereader.verifycomplete";

    public static final int STATUS_FAILED = 101;
    public static final int STATUS_VERIFYING = 102;

    /**
     * volatile so a status written on one thread is seen by the thread running onReceive. It is 0
     * until setVerifyStatus is first called.
     */
    private static volatile int _verifyStatus = 0;

    private final Context context;
    private final NBSApiCallback listener;
    private boolean registered;

    public VerifySuccessBroadcast(Context context, NBSApiCallback listener) {
        // The application context is kept, when there is one, so the registration does not hold an
        // activity, and unregisterReceiver later uses the same context it registered on.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        IntentFilter filter = new IntentFilter(ACTION_VERIFY_COMPLETE);
        // 只接收本应用发出的广播
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this, filter);
        }
        registered = true;
    }

    public static int getVerifyStatus() {
        return _verifyStatus;
    }

    public static void setVerifyStatus(int status) {
        _verifyStatus = status;
    }

    /** 通知等待中的接收者验证已结束，结果在 getVerifyStatus 中 */
    public static void completeNotify(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_VERIFY_COMPLETE);
        // Setting the package restricts delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        // The status travels as an extra, but onReceive hands the listener the static field
        // instead.
        intent.putExtra("status", _verifyStatus);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null || !ACTION_VERIFY_COMPLETE.equals(intent.getAction())) {
            return;
        }
        // 只接收一次
        if (registered) {
            // The flag is cleared first so the receiver is unregistered only once; a second
            // unregisterReceiver on the same receiver throws IllegalArgumentException.
            registered = false;
            context.unregisterReceiver(this);
        }
        if (listener != null) {
            listener.onFinished(_verifyStatus);
        }
    }
}
