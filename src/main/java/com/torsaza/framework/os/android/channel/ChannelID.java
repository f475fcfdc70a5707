/*
 * Resolves the app's distribution channel string. readMetaData asks PackageManager for the app's
 * own ApplicationInfo with GET_META_DATA and turns whatever value is stored under the key into
 * text with toString, so a number in the manifest comes back in its text form.
 */
package com.torsaza.framework.os.android.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 发行渠道号
 */
public class ChannelID {

    /** 清单 meta-data 中渠道号的键名 */
    public static final String META_CHANNEL_ID = "TORSAZA_CHANNEL_ID";

    /**
     * 渠道号：启动参数带来的渠道号（ApplicationInfo.channelID）优先，
     * 否则取清单 meta-data TORSAZA_CHANNEL_ID，都没有时为空串
     */
    public static String getChannelID(Context context) {
        // This is the framework's own model class, not android.content.pm.ApplicationInfo imported
        // above; a null or empty value falls through to the manifest.
        String id = com.torsaza.framework.os.android.model.ApplicationInfo.channelID;
        if (id != null && id.length() > 0) {
            return id;
        }
        String meta = readMetaData(context, META_CHANNEL_ID);
        return (meta == null) ? "" : meta;
    }

    static String readMetaData(Context context, String key) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta != null && meta.containsKey(key)) {
                Object v = meta.get(key);
                return (v == null) ? null : v.toString();
            }
        } catch (Exception e) {
        }
        // Reached when context is null, there is no meta-data bundle, the key is absent, or any
        // exception was thrown in the lookup.
        return null;
    }
}
