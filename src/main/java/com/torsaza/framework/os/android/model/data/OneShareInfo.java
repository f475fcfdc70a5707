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

    public int getIssh() {
        return issh;
    }

    public void setIssh(int issh) {
        this.issh = issh;
    }

    public String getFamt() {
        return famt;
    }

    public void setFamt(String famt) {
        this.famt = famt;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }
}
