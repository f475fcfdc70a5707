/*
 * Parses the chapter list for a batch download. parseJson walks the array, and formJson turns each
 * object into the chapter id, name, index, key and url. The index is oid minus 1 with no clamp, so
 * oid 5 gives 4, a missing oid gives 0, and oid 0 gives -1.
 */
package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量下载的章节信息（章节ID、序号、下载密钥）
 */
public class NBSChapterBatchListInfo {
    /** 章节ID */
    public String vid;
    public String name;
    /** 章节序号（从0开始） */
    public int index;
    /** 下载密钥 */
    public String key;
    /** 下载地址 */
    public String url;

    /**
     * 解析一个章节，对象为 null 时返回 null。
     */
    public static NBSChapterBatchListInfo formJson(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        NBSChapterBatchListInfo info = new NBSChapterBatchListInfo();
        info.vid = jo.optString("vid", null);
        info.name = jo.optString("vn", null);
        // 服务器的 oid 从1开始
        info.index = jo.optInt("oid", 1) - 1;
        info.key = jo.optString("vok", null);
        info.url = jo.optString("url", null);
        return info;
    }

    /**
     * 解析章节列表，空对象跳过。
     */
    public static List<NBSChapterBatchListInfo> parseJson(JSONArray array) {
        // The result is never null; a null array gives an empty list.
        List<NBSChapterBatchListInfo> list = new ArrayList<NBSChapterBatchListInfo>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            // Entries that are not objects, or are empty, are skipped. The list therefore holds no
            // null items, and its order follows the array.
            if (jo != null && jo.length() > 0) {
                list.add(formJson(jo));
            }
        }
        return list;
    }
}
