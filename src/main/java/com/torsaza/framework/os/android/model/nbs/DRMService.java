/*
 * Holds a process-wide key derived from the device identifier and checks whether data begins with
 * it. startService fills KEY once, stopService clears it, and vertify compares the leading bytes
 * of a buffer with KEY. Until startService has set a key, vertify returns false.
 */
package com.torsaza.framework.os.android.model.nbs;

import android.content.Context;

import com.torsaza.framework.os.android.util.Base64;
import com.torsaza.framework.os.android.util.PhoneUtility;

/**
 * 找书城的DRM服务
 */
public class DRMService {

    public static byte KEY[];

    /**
     * 启动DRM服务。
     */
    public static void startService(Context context) {
        try {
            // Derivation is skipped when a key already exists, so repeated starts keep the first
            // key until stopService clears it.
            if (KEY == null) {
                String imeiCode = PhoneUtility.getIMEI(context);
                if (imeiCode == null) {
                    // The MAC address is used when no IMEI is available; if both are null, KEY
                    // stays null.
                    imeiCode = PhoneUtility.getMacAddress(context);
                }
                if (imeiCode != null) {
                    KEY = (new String(Base64.encode(imeiCode.getBytes()))).getBytes();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止DRM服务。
     */
    public static void stopService() {
        KEY = null;
    }

    /**
     * 检查数据是否以本机密钥开头。
     *
     * @param src 数据。
     * @return true： 是， false： 不是
     */
    public static boolean vertify(byte[] src) {
        // A null buffer, a missing key or a buffer shorter than the key is rejected before the
        // loop, so src[i] never goes out of range.
        if (src == null || KEY == null || KEY.length > src.length)
            return false;

        for (int i = 0; i < KEY.length; ++i) {
            if (KEY[i] != src[i])
                return false;
        }

        return true;
    }
}
