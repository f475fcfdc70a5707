/*
 * Represents one volume or chapter and round-trips it through a flat JSON string. toJSON writes
 * every field except owner under short keys, plus cls_name, and fromJSON reads the same keys back.
 * These keys differ from the ones NBSBookInfo.fromJSON reads: idx stores the zero-based index as
 * is and pct stores purchaseType directly, with no oid or isc offsets. owner is transient and
 * never serialized, so a volume restored by fromJSON has no book until a caller sets one.
 */
package com.torsaza.framework.os.android.model.nbs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍的一个分卷 / 章节
 */
public class NBSBookVolume {
    /** 序列化时记录的类名，供下载任务还原 tag 使用 */
    public static final String CLASS_NAME = "NBSBookVolume";

    /** 分卷ID */
    public String id;
    public String name;
    /** 在书中的序号（从0开始） */
    public int index;
    /** 文件扩展名，如 TXT、KOT */
    public String extName;
    /** 字数 */
    public int word;
    /** 文件大小 */
    public int size;
    /** 下载方式：1 需账号登录下载，0 免费 */
    public int downloadType;
    /** 购买方式（服务器 isc + 1） */
    public int purchaseType;
    /** 是否已购买 */
    public int iscp;
    /** 分卷类型，如 cmp */
    public String bookVolumeType;
    /** 所属书籍，不参与序列化 */
    public transient NBSBookInfo owner;

    // 第三方（沃阅读 / 和阅读）章节信息
    public String bid;
    public String cntindex;
    public String chapterallindex;
    public String volumeallindex;
    public int chapterseno;

    public NBSBookVolume() {
    }

    /**
     * JSONObject.put drops a key whose value is null, and fromJSON's null fallbacks restore those
     * fields. On a JSONException, the keys put so far are still returned.
     */
    public String toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("cls_name", CLASS_NAME);
            jo.put("vid", id);
            jo.put("vn", name);
            jo.put("idx", index);
            jo.put("ext", extName);
            jo.put("ws", word);
            jo.put("bs", size);
            jo.put("dlt", downloadType);
            jo.put("pct", purchaseType);
            jo.put("iscp", iscp);
            jo.put("bvt", bookVolumeType);
            jo.put("bid", bid);
            jo.put("cntindex", cntindex);
            jo.put("chapterallindex", chapterallindex);
            jo.put("volumeallindex", volumeallindex);
            jo.put("chapterseno", chapterseno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * 由 toJSON 的结果还原，缺少的键保持默认值。
     */
    public static NBSBookVolume fromJSON(JSONObject jo) {
        // Returns null only for a null object. Because cls_name is not checked, an empty or
        // unrelated object yields a volume with default values.
        if (jo == null) {
            return null;
        }
        NBSBookVolume vol = new NBSBookVolume();
        vol.id = jo.optString("vid", null);
        vol.name = jo.optString("vn", null);
        vol.index = jo.optInt("idx", 0);
        vol.extName = jo.optString("ext", null);
        vol.word = jo.optInt("ws", 0);
        vol.size = jo.optInt("bs", 0);
        vol.downloadType = jo.optInt("dlt", 0);
        vol.purchaseType = jo.optInt("pct", 0);
        vol.iscp = jo.optInt("iscp", 0);
        vol.bookVolumeType = jo.optString("bvt", null);
        vol.bid = jo.optString("bid", null);
        vol.cntindex = jo.optString("cntindex", null);
        vol.chapterallindex = jo.optString("chapterallindex", null);
        vol.volumeallindex = jo.optString("volumeallindex", null);
        vol.chapterseno = jo.optInt("chapterseno", 0);
        return vol;
    }
}
