package com.torsaza.framework.os.android.vicereading;

/**
 * 朗读停止的原因。
 */
public class ReadingStopReason {
    /** 用户停止 */
    public static final int USER_STOP = 0;
    /** 已读到书末 */
    public static final int END_OF_BOOK = 1;
    /** 下一章需要付费 */
    public static final int NEED_PAY = 2;
    /** 出错 */
    public static final int ERROR = 3;

    public final int reason;

    public ReadingStopReason(int reason) {
        this.reason = reason;
    }
}
