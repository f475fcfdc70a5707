package com.torsaza.framework.os.android.util;

import android.content.Intent;
import android.provider.Settings;

/**
 * 打开系统网络设置界面的 Intent
 */
public class IntentActionUtil {

    /**
     * 无线和网络设置。带 NEW_TASK，可从非 Activity 的 Context 启动。
     */
    public static Intent getNetSetting() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * 接入点（APN）设置。带 NEW_TASK，可从非 Activity 的 Context 启动。
     */
    public static Intent getApnSetting() {
        Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
