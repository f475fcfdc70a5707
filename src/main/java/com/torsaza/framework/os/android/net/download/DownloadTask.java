/*
 * Mutable record of one download, shared between callers and the DownloadService worker that
 * writes its lengths, status, error and ETag while it runs. Its request headers are sent with each
 * connection and are turned into JSON text and back for storage.
 */
package com.torsaza.framework.os.android.net.download;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 一个下载任务：地址、保存位置、长度、状态和连接参数。保存在 StorageService 的任务表中。
 */
public class DownloadTask {

    /** 出错码：读写文件或网络出错（其他正数为 HTTP 状态码） */
    public static final int ERR_IO = -1;

    /** 任务表中的行号，0 表示还没有保存 */
    public long id;
    /** 下载地址 */
    public String url;
    /** 保存路径 */
    public String savePath;
    /** 说明（如章节名） */
    public String desc;
    /** 资源总长度，未知时为 0 */
    public int resLength;
    /** 已下载的长度 */
    public int downloadLength;
    /** 状态，见 TaskState */
    public int status = TaskState.TASK_STATE_WAIT;
    /** 出错码，没有出错时为 0 */
    public int errCode;
    /** 服务器给出的 ETag，续传时用来确认资源没有变化 */
    public String etag;
    /** 附带的对象（NBSBookVolume 或 BookInfo） */
    public Object tag;
    /** 请求头 */
    public HashMap<String, String> connParams;

    public DownloadTask(String url, String savePath, String desc) {
        this.url = url;
        this.savePath = savePath;
        this.desc = desc;
    }

    /**
     * 还没有保存到任务表
     */
    public boolean isAddNew() {
        // New tasks start with id 0.
        return id <= 0;
    }

    /**
     * 请求头转成 JSON 文本，没有时为 "{}"
     */
    public String connParamsToJSON() {
        // A null or empty map gives "{}".
        JSONObject jo = new JSONObject();
        if (connParams != null) {
            for (Map.Entry<String, String> e : connParams.entrySet()) {
                try {
                    jo.put(e.getKey(), e.getValue());
                } catch (JSONException ex) {
                    // 键为 null 的项不保存
                }
            }
        }
        return jo.toString();
    }

    /**
     * 从 JSON 读回请求头，替换现有的
     */
    public void connParamsFromJSON(JSONObject jo) {
        // The whole map is replaced. A null object gives an empty map rather than null, and
        // optString turns non-string values into text, e.g. 5 becomes "5".
        HashMap<String, String> params = new HashMap<String, String>();
        if (jo != null) {
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, jo.optString(key));
            }
        }
        connParams = params;
    }
}
