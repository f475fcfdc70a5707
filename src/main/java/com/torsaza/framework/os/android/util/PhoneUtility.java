/*
 * Reads device identifiers and display facts. Each lookup is guarded, so a missing service, a
 * missing permission or any exception yields null instead of an error. getIMEI tries the telephony
 * device id and then ANDROID_ID. getMacAddress tries WifiManager and then the wlan0 interface.
 * Results from both pass through isValidId or isValidMac. getDisplayRes returns "" for a null
 * context instead of null.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * 设备信息：设备标识、MAC 地址、手机号和屏幕分辨率
 */
public class PhoneUtility {

    // 系统在拿不到真实地址时给出的 MAC
    private static final String FAKE_MAC = "02:00:00:00:00:00";
    // 部分旧设备共用的 ANDROID_ID，不能区分设备
    private static final String BAD_ANDROID_ID = "9774d56d682e549c";

    /**
     * 设备标识：电话模块的 IMEI/MEID；没有或无权读取时取系统的 ANDROID_ID；都没有时返回 null
     */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        if (context == null) {
            return null;
        }
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                id = tm.getDeviceId();
            }
        } catch (SecurityException e) {
            id = null;
        } catch (Exception e) {
            id = null;
        }
        // Null, blank and all-zero ids are rejected; a valid id is returned trimmed.
        if (isValidId(id)) {
            return id.trim();
        }
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // ANDROID_ID is used only when it is non-blank, not all zeros, and not equal to
            // BAD_ANDROID_ID, ignoring case.
            if (isValidId(androidId) && !BAD_ANDROID_ID.equalsIgnoreCase(androidId.trim())) {
                return androidId.trim();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * WLAN 的 MAC 地址；系统只给出占位地址时读网卡 wlan0；都拿不到时返回 null
     */
    public static String getMacAddress(Context context) {
        String mac = null;
        try {
            if (context != null) {
                WifiManager wm = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    WifiInfo info = wm.getConnectionInfo();
                    if (info != null) {
                        mac = info.getMacAddress();
                    }
                }
            }
        } catch (Exception e) {
            mac = null;
        }
        // A blank MAC or the placeholder MAC counts as missing and starts the interface scan.
        if (isValidMac(mac)) {
            return mac;
        }
        try {
            // Scans every network interface for one named wlan0, ignoring case.
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] bytes = nif.getHardwareAddress();
                if (bytes == null || bytes.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte becomes two lowercase hex digits, masked to avoid sign extension.
                    // For example, bytes 0x0A and 0xFF give "0a:ff".
                    sb.append(String.format("%02x", b & 0xFF));
                }
                // The built address is still checked against the placeholder. On a match the scan
                // continues, and it may end with null.
                if (isValidMac(sb.toString())) {
                    return sb.toString();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * SIM 卡登记的手机号，没有或无权读取时返回 null
     */
    @SuppressWarnings("deprecation")
    public static String getPhoneNumber(Context context) {
        if (context == null) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String number = tm.getLine1Number();
                // A blank number counts as absent; a non-blank one is returned trimmed.
                if (number != null && number.trim().length() > 0) {
                    return number.trim();
                }
            }
        } catch (SecurityException e) {
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 屏幕分辨率，如 "1080x1920"（宽x高）
     */
    public static String getDisplayRes(Context context) {
        if (context == null) {
            return "";
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    // 全是 0 的串（模拟器的 IMEI）不算有效标识
    private static boolean isValidId(String id) {
        // Example: "0000" and "  " are invalid, while "00A1" is valid because of its 'A'.
        if (id == null || id.trim().length() == 0) {
            return false;
        }
        String s = id.trim();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '0') {
                return true;
            }
        }
        return false;
    }

    private static boolean isValidMac(String mac) {
        // An address is invalid when it is blank or, after trimming, exactly equal to FAKE_MAC.
        return mac != null && mac.trim().length() > 0 && !FAKE_MAC.equals(mac.trim());
    }
}
