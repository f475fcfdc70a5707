/*
 * Stores a found book as a download task tag, written with toJSON and read back with fromJSON
 * using the same keys.
 */
package com.torsaza.framework.os.android.net.search;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索到的书籍信息，作为下载任务的标记保存（JSON 中 "cls_name" 为 "BookInfo"）
 */
public class BookInfo {
    public String name;
    public String author;
    /** 下载地址 */
    public String url;
    /** 文件格式，如 "txt" */
    public String format;
    /** 文件大小（字节） */
    public long size;

    /**
     * fromJSON does not check "cls_name". Missing text fields become null and a missing size
     * becomes 0.
     */
    public static BookInfo fromJSON(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        BookInfo info = new BookInfo();
        info.name = jo.optString("name", null);
        info.author = jo.optString("author", null);
        info.url = jo.optString("url", null);
        info.format = jo.optString("format", null);
        info.size = jo.optLong("size", 0);
        return info;
    }

    public String toJSON() throws JSONException {
        JSONObject jo = new JSONObject();
        // The "cls_name" tag lets stored tags be told apart by type.
        jo.put("cls_name", "BookInfo");
        // put with a null value removes the key in org.json, so null fields are left out and read
        // back as null.
        jo.put("name", name);
        jo.put("author", author);
        jo.put("url", url);
        jo.put("format", format);
        jo.put("size", size);
        return jo.toString();
    }
}
