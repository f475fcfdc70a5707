package com.torsaza.framework.os.android.net.download;

/**
 * 通知观察者时给出的任务快照；观察者的过滤条件也用它表示（只看 status）。
 */
public class DownloadTaskData {

    /** 任务进入了观察者关心的状态（新加入的任务、刚完成的任务等） */
    public static final int OP_INSERTED = 1;
    /** 任务的进度有变化 */
    public static final int OP_UPDATED = 2;
    /** 任务离开了观察者关心的状态或被删除 */
    public static final int OP_REMOVED = 3;
    /** 任务下载完成 */
    public static final int OP_COMPLETED = 4;

    /** 状态，见 TaskState；作过滤条件时可为几个状态按位或 */
    public int status;
    public long id;
    public String url;
    public String savePath;
    public String desc;
    public int resLength;
    public int downloadLength;
    public int errCode;
    public Object tag;

    public DownloadTaskData(int status) {
        this.status = status;
    }

    DownloadTaskData(DownloadTask task) {
        this.status = task.status;
        this.id = task.id;
        this.url = task.url;
        this.savePath = task.savePath;
        this.desc = task.desc;
        this.resLength = task.resLength;
        this.downloadLength = task.downloadLength;
        this.errCode = task.errCode;
        this.tag = task.tag;
    }
}
