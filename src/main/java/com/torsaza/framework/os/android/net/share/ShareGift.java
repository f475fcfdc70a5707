package com.torsaza.framework.os.android.net.share;

/**
 * 分享得礼品的状态：可领礼品的书和能否领取
 */
public class ShareGift {

    /** 分享后可领礼品的书 id，没有时为 null */
    public static String bid;

    /** 现在能否领取分享礼品 */
    public static boolean canGetGift;
}
