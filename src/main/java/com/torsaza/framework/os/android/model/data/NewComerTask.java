/*
 * Newcomer task state: first-claim flag, completion status and reward text; only the flag is
 * exposed.
 */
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
}
