package com.torsaza.framework.os.android.model.data;

/**
 * 分享签到信息（今日是否已分享及奖励）
 */
public class OneShareInfo {
    /** 今日是否已分享：1 已分享 */
    private int issh;
    /** 分享奖励 */
    private String famt;
    /** 提示文字 */
    private String ms;
}
