package com.torsaza.framework.os.android.thirdpartyreader.util;

/**
 * Which third-party reader serves a book (ThridPartyStaticManger.chooseChannel).
 */
public enum PhoneFlag {
    /** 用户自己选择阅读器 */
    CHOOSE,
    /** 联通沃阅读 */
    WOREADER,
    /** 移动和阅读 */
    HEREADER
}
