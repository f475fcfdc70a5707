package com.torsaza.framework.os.android.share;

/**
 * 一键分享的结果回调，由 OneShareHelper.setOneShareCallBack 设置
 */
public interface OneShareCallBack {
}
