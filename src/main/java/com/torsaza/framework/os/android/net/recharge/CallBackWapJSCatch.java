package com.torsaza.framework.os.android.net.recharge;

import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;

/**
 * 等待充值结果的回调和它的充值数据（一次只有一个）。PaySDk sets them when a payment is sent;
 * ChargeCenter.fastPayNotify hands the PayInfo to the callback once and resets both.
 */
public class CallBackWapJSCatch {
    private static PayInfo _payInfo = null;
    private static INBSApiCallback _callBack = null;

    private CallBackWapJSCatch() {
    }

    public static synchronized void setCallBack(PayInfo payInfo, INBSApiCallback callBack) {
        _payInfo = payInfo;
        _callBack = callBack;
    }

    public static synchronized INBSApiCallback getCallBack() {
        return _callBack;
    }

    public static synchronized PayInfo getPayInfo() {
        return _payInfo;
    }

    public static synchronized void reset() {
        _payInfo = null;
        _callBack = null;
    }
}
