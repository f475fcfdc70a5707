/*
 * Daily sign-in state: status, streak length, reward and message. The status setter lets callers
 * change the status without a new response.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * 每日签到状态
 */
public class SignInfo {
    /** 签到状态：1 今日未签到，2 今日已签到 */
    private int issn;
    /** 连续签到天数 */
    private int sday;
    /** 签到获得的书券 */
    private String famt;
    /** 提示文字 */
    private String ms;

    public int getIssn() {
        return issn;
    }

    public void setIssn(int issn) {
        this.issn = issn;
    }

    public int getSday() {
        return sday;
    }

    public String getMs() {
        return ms;
    }
}
