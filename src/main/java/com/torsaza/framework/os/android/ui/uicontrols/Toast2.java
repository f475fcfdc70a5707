package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast factory that also accepts a duration in milliseconds: 0 and 1 are Toast.LENGTH_SHORT and
 * Toast.LENGTH_LONG, other values up to 2000 ms are short and longer ones long.
 */
public class Toast2 {

    private Toast2() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, toToastDuration(duration));
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }

    static int toToastDuration(int duration) {
        if (duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG) {
            return duration;
        }
        return duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }
}
