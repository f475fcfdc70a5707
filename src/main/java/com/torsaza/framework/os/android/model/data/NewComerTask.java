package com.torsaza.framework.os.android.model.data;

/**
 * 新手任务状态
 */
public class NewComerTask {
    /** 是否首次领取：1 首次 */
    private int isfg;
    /** 任务完成状态 */
    private int st;
    /** 奖励说明 */
    private String ms;

    public int getIsfg() {
        return isfg;
    }

    public void setIsfg(int isfg) {
        this.isfg = isfg;
    }

    public int getSt() {
        return st;
    }

    public void setSt(int st) {
        this.st = st;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }
}
