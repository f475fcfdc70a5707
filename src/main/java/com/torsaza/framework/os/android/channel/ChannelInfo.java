/*
 * Compares the app's channel name, read from manifest meta-data through ChannelID, with a name
 * given by the caller.
 */
package com.torsaza.framework.os.android.channel;

import android.content.Context;

/**
 * 发行渠道名（清单 meta-data UMENG_CHANNEL，如 "Meizu"）
 */
public class ChannelInfo {

    /** 清单 meta-data 中渠道名的键名 */
    public static final String META_CHANNEL = "UMENG_CHANNEL";

    /**
     * 本应用的渠道名是否为 channel（不区分大小写）。没有渠道名时为 false。
     */
    public static boolean isSameChannel(Context context, String channel) {
        String mine = ChannelID.readMetaData(context, META_CHANNEL);
        // Both sides are trimmed and then compared ignoring case, so " abc" matches "ABC "; a null
        // on either side gives false.
        return mine != null && channel != null && mine.trim().equalsIgnoreCase(channel.trim());
    }
}
