/*
 * A one-shot receiver. Building it registers it at once on the application context. The first
 * pay-complete broadcast unregisters it and passes the broadcast intent to the listener, so each
 * payment needs a new instance.
 */
package com.torsaza.framework.os.android.net.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;

/**
 * 沃阅读支付结果广播。创建时即注册，收到 ACTION_PAY_COMPLETE（沃阅读支付页支付完成后发出）时注销
 * 自己并以该 Intent 调用 listener.onFinished。
 */
public class WoReaderBorderCast extends BroadcastReceiver {
    /** 沃阅读支付完成的广播 */
    public static final String ACTION_PAY_COMPLETE = "com.torsaza.woreader.paycomplete";

    private final Context context;
    private final INBSApiCallback listener;
    private boolean registered;

    public WoReaderBorderCast(Context context, INBSApiCallback listener) {
        // The application context is kept so that an activity is not held by the registration.
        // Registering and unregistering must use this same context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        this.context.registerReceiver(this, new IntentFilter(ACTION_PAY_COMPLETE));
        registered = true;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null || !ACTION_PAY_COMPLETE.equals(intent.getAction())) {
            return;
        }
        // 只接收一次
        if (registered) {
            // The flag is cleared before unregistering, so a second matching call never
            // unregisters twice, which Android rejects with an IllegalArgumentException.
            registered = false;
            context.unregisterReceiver(this);
        }
        if (listener != null) {
            listener.onFinished(intent);
        }
    }
}
