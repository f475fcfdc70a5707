package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new message replaces the one on screen. Calls from other threads
 * are posted to the main thread.
 */
public class ToastHelper {

    private static Toast toast;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ToastHelper() {
    }

    public static void show(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
    }

    public static void show(Context context, int resId) {
        if (context != null) {
            show(context, context.getText(resId));
        }
    }

    /**
     * duration may be Toast.LENGTH_SHORT/LONG or milliseconds, as for Toast2.
     */
    public static void show(Context context, int resId, int duration) {
        if (context != null) {
            show(context, context.getText(resId), duration, Gravity.NO_GRAVITY);
        }
    }

    /**
     * gravity 0 (Gravity.NO_GRAVITY) keeps the toast's usual place.
     */
    public static void show(final Context context, final CharSequence text, final int duration,
                            final int gravity) {
        if (context == null || text == null || text.length() == 0) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(context, text, duration, gravity);
                }
            });
            return;
        }
        cancel();
        Toast t = Toast2.makeText(context.getApplicationContext() != null
                ? context.getApplicationContext() : context, text, duration);
        if (gravity != Gravity.NO_GRAVITY) {
            t.setGravity(gravity, 0, 0);
        }
        toast = t;
        t.show();
    }

    public static void cancel() {
        Toast t = toast;
        toast = null;
        if (t != null) {
            t.cancel();
        }
    }
}
