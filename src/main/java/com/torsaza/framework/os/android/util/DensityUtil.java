/*
 * Scales dp by display density.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;

/**
 * dp 与像素的换算
 */
public class DensityUtil {

    /**
     * dp 换算成像素，四舍五入
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds: 3dp at 1.5 is 4.5, giving 5.
        return (int) (dpValue * scale + 0.5f);
    }
}
