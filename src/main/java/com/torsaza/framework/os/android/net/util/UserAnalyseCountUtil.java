/*
 * Sends one click report for a statistics position to the server through the shared nbsApi,
 * optionally naming the content clicked. A call made without a context, or before nbsApi exists,
 * is dropped silently.
 */
package com.torsaza.framework.os.android.net.util;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;

/**
 * 点击统计：每次点击上报一次（NBSApi.upLoadOnClickCount，op "submittotaldt"）
 */
public final class UserAnalyseCountUtil {

    private UserAnalyseCountUtil() {
    }

    /** 上报一次点击，cp 为统计位置 */
    public static void onClickCount(Context context, String cp) {
        onClickCount(context, cp, null);
    }

    /** 上报一次点击，ids 为被点击的内容ID（可为空） */
    public static void onClickCount(Context context, String cp, String ids) {
        // Nothing is queued for later, so clicks made before nbsApi is set up are lost for good.
        if (context == null || ApplicationInfo.nbsApi == null) {
            return;
        }
        ApplicationInfo.nbsApi.upLoadOnClickCount(context, cp, ids, 1, null);
    }
}
