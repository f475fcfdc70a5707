package com.torsaza.framework.os.android.net.download;

/**
 * 下载任务的状态。各状态是不同的二进制位，可以按位或组合成过滤条件。
 */
public class TaskState {

    /** 等待下载 */
    public static final int TASK_STATE_WAIT = 1;
    /** 正在下载 */
    public static final int TASK_STATE_RUNNING = 2;
    /** 已完成 */
    public static final int TASK_STATE_COMPLETE = 8;
    /** 出错 */
    public static final int TASK_STATE_ERROR = 16;
}
