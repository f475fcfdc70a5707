package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM card helpers for choosing a third-party reader.
 */
public class SMSUtil {
    /** 中国移动 */
    public static final int MNC_MOBILE = 9;
    /** 中国联通 */
    public static final int MNC_UNICOM = 10;
    /** 中国电信 */
    public static final int MNC_TELECOM = 11;

    private static final String MCC_CHINA = "460";

    private SMSUtil() {
    }

    /**
     * The operator of the SIM card as ThridPartyStaticManger uses it: 9 China Mobile, 10 China
     * Unicom, 11 China Telecom, -1 for no ready SIM or any other operator. For example the SIM
     * operator "46001" gives 10.
     */
    public static int getMNC(Context context) {
        String operator = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                operator = tm.getSimOperator();
            }
        } catch (Exception e) {
            operator = null;
        }
        if (operator == null || operator.length() < 5 || !operator.startsWith(MCC_CHINA)) {
            return -1;
        }
        String mnc = operator.substring(3);
        if ("00".equals(mnc) || "02".equals(mnc) || "04".equals(mnc) || "07".equals(mnc) || "08".equals(mnc)) {
            return MNC_MOBILE;
        }
        if ("01".equals(mnc) || "06".equals(mnc) || "09".equals(mnc)) {
            return MNC_UNICOM;
        }
        if ("03".equals(mnc) || "05".equals(mnc) || "11".equals(mnc)) {
            return MNC_TELECOM;
        }
        return -1;
    }
}
