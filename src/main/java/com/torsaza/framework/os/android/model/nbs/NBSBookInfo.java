/*
 * Models a bookstore book and converts it between three shapes. fromJSON reads the detail JSON
 * array, GsonAdapter writes and reads the {"dt":[...]} document, and createBookMarkFromBookInfo
 * builds a cloud bookshelf record. fromJSON reads only the first array item and turns the volume
 * keys in that item into at most one NBSBookVolume, whose owner points back to the book.
 * GsonAdapter.write flattens the book and its first volume into one object, and GsonAdapter.read
 * re-parses that text and passes the dt array to fromJSON, so both directions share the key names
 * and the one-based oid offset. Neither path reads or writes isInBookShelf, fromCollectBook or
 * hasCorrecVolumName.
 */
package com.torsaza.framework.os.android.model.nbs;

import android.content.Context;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * 找书城书籍信息。Gson 序列化为书城页面传来的格式 {"dt":[{...}]}（见 GsonAdapter），
 * 可再交给 ChargeCenter.OnlineRead(String) 打开。
 */
@JsonAdapter(NBSBookInfo.GsonAdapter.class)
public class NBSBookInfo {
    /** 书籍ID */
    public String id;
    public String name;
    public String author;
    /** 简介 */
    public String description;
    /** 封面地址 */
    public String coverUrl;
    /** 下载地址 */
    public String downloadUrl;
    /** 是否收费：1 收费 */
    public int isCharge;
    /** 章节总数 */
    public int volumeCount;
    /** 分卷 / 章节列表 */
    public NBSBookVolumeSet vols;
    /** 连载状态 */
    public String es;
    /** 章节更新时间 */
    public String itemTimestamp;
    /** 计费单位类型 */
    public String UnitAmountType;
    /** 版权类型：3 为第三方（沃阅读 / 和阅读）图书 */
    public int cprs;
    /** 是否支持整本下载 */
    public boolean supportEntireDownload;
    /** 整本下载的分卷ID */
    public String wrvd;
    // 渠道信息
    public String cv;
    public String coid;
    public String rwy;
    // 第三方阅读器中的书籍 / 章节ID
    public String woid;
    public String heid;
    public String cwoid;
    public String cwochid;
    public String cheid;

    /** 是否已在书架中 */
    public boolean isInBookShelf;
    /** 是否由收藏加入书架 */
    public boolean fromCollectBook;
    /** 章节列表是否已换成第三方的章节名 */
    public boolean hasCorrecVolumName;

    /**
     * fromJSON starts from this constructor, so every field begins at its Java default and the
     * bookshelf flags stay false until a caller sets them.
     */
    public NBSBookInfo() {
    }

    /**
     * Only the nine arguments are set. id, itemTimestamp, wrvd, the channel fields and the
     * remaining fields keep their defaults.
     */
    public NBSBookInfo(String name, String author, String description, int volumeCount, NBSBookVolumeSet vols,
                       String es, int isCharge, String coverUrl, String downloadUrl) {
        this.name = name;
        this.author = author;
        this.description = description;
        this.volumeCount = volumeCount;
        this.vols = vols;
        this.es = es;
        this.isCharge = isCharge;
        this.coverUrl = coverUrl;
        this.downloadUrl = downloadUrl;
    }

    /**
     * 解析书籍详情，只读取数组的第一项。数组为空或解析出错时返回 null。
     */
    public static NBSBookInfo fromJSON(JSONArray array) {
        if (array == null || array.length() < 1) {
            return null;
        }
        try {
            JSONObject jo = array.getJSONObject(0);
            // An empty first object is treated like an empty array, so a response of [{}] yields
            // null rather than a blank book.
            if (jo.length() <= 0) {
                return null;
            }
            NBSBookInfo info = new NBSBookInfo();
            info.id = jo.optString("bid", null);
            info.name = jo.optString("bn", null);
            info.author = jo.optString("au", null);
            info.description = jo.optString("bt", null);
            info.coverUrl = jo.optString("fm", null);
            info.downloadUrl = jo.optString("bdu", null);
            // Any value other than 1 counts as free, but a missing key counts as charged. isc 1 or
            // an absent isc gives 1; isc 0 or 2 gives 0.
            info.isCharge = jo.optInt("isc", 1) == 1 ? 1 : 0;
            info.volumeCount = jo.optInt("vct", 0);
            info.es = jo.optString("es", null);
            info.itemTimestamp = jo.optString("vlut", null);
            info.UnitAmountType = jo.optString("uat", null);
            info.cprs = jo.optInt("cprs", 0);
            info.supportEntireDownload = jo.optInt("iswr", 0) == 1;
            if (jo.has("wrvd")) {
                info.wrvd = jo.getString("wrvd");
            }
            info.cv = jo.optString("cv", null);
            info.coid = jo.optString("coid", null);
            info.rwy = jo.optString("rwy", null);
            info.woid = jo.optString("woid", null);
            info.heid = jo.optString("heid", null);
            info.cwoid = jo.optString("cwoid", null);
            info.cwochid = jo.optString("cwochid", null);
            info.cheid = jo.optString("cheid", null);

            // 详情中带有的当前分卷
            info.vols = new NBSBookVolumeSet();
            // After a successful parse, vols is always a non-null set. It stays empty when the
            // object has no vid and holds exactly one volume otherwise.
            if (jo.has("vid")) {
                NBSBookVolume vol = new NBSBookVolume();
                vol.id = jo.getString("vid");
                vol.name = jo.optString("vn", null);
                vol.extName = jo.optString("ext", null);
                vol.bookVolumeType = jo.optString("bvt", null);
                // 服务器的 oid 从1开始
                vol.index = Math.max(jo.optInt("oid", 1) - 1, 0);
                // The same isc key feeds both isCharge and purchaseType, but with different
                // defaults. isc 1 gives purchaseType 2 and isc 0 gives 1. A missing isc gives
                // purchaseType 1 here while isCharge becomes 1.
                vol.purchaseType = jo.optInt("isc", 0) + 1;
                vol.owner = info;
                info.vols.add(vol);
            }
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 为不在书架中的图书建立云书架记录（从第一章开始阅读）。
     */
    public void createBookMarkFromBookInfo(Context context, NBSBookInfo info, String userId, NBSApiCallback callback) {
        // Reads only the info argument, not this object. An invalid book or an empty user id
        // returns before callback is ever called.
        if (info == null || info.id == null || info.name == null || userId == null || userId.length() < 1) {
            return;
        }
        // A book for which OnlineResourceFactory gives no resource also returns without calling
        // callback.
        OnlineResource res = OnlineResourceFactory.getOnlineResource(info);
        if (res == null) {
            return;
        }
        // Places the book file under the user's folder in the online cache before passing it to
        // KJFileUrl.makePath with "0". For example, user u1 and book Sea give <cache
        // dir>/u1/Sea.kot.
        String filePath = KJFileUrl.makePath(StorageService.getOnlineCacheDir() + "/" + userId + "/" + info.name + ".kot", "0");
        BookUrl bookUrl = new BookUrl(filePath);
        bookUrl.lastReadBmc = new BookmarkWithContent();
        bookUrl.initTime();
        // Passes the book's cv, coid and rwy values along with the new BookUrl, whose last-read
        // bookmark is a fresh, empty BookmarkWithContent.
        SyncUtil.addCloudBook("cll", bookUrl, res, context, true, callback, info.cv, info.coid, info.rwy);
    }

    /**
     * Gson 读写书籍信息所用的格式：{"dt":[{书籍的键..., 第一个分卷的键...}]}，与书城页面传给
     * ChargeCenter 的一致。分卷的 oid 从1开始，isc 为购买方式减1。
     */
    public static class GsonAdapter extends TypeAdapter<NBSBookInfo> {
        /**
         * Writes the book as a single object inside a one-element dt array, the shape read()
         * expects, so anything written can be read back through fromJSON.
         */
        @Override
        public void write(JsonWriter out, NBSBookInfo info) throws IOException {
            if (info == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            out.name("dt").beginArray();
            out.beginObject();
            writeString(out, "bid", info.id);
            writeString(out, "bn", info.name);
            writeString(out, "au", info.author);
            writeString(out, "bt", info.description);
            writeString(out, "fm", info.coverUrl);
            writeString(out, "bdu", info.downloadUrl);
            out.name("vct").value(info.volumeCount);
            writeString(out, "es", info.es);
            writeString(out, "vlut", info.itemTimestamp);
            writeString(out, "uat", info.UnitAmountType);
            out.name("cprs").value(info.cprs);
            out.name("iswr").value(info.supportEntireDownload ? 1 : 0);
            // wrvd is written as a number after trimming, so " 12 " becomes 12. A value such as
            // "v12" fails parseInt, the key is omitted, and the field reads back as null.
            if (info.wrvd != null) {
                try {
                    out.name("wrvd").value(Integer.parseInt(info.wrvd.trim()));
                } catch (NumberFormatException e) {
                    // 不是数字的 wrvd 不写
                }
            }
            writeString(out, "cv", info.cv);
            writeString(out, "coid", info.coid);
            writeString(out, "rwy", info.rwy);
            writeString(out, "woid", info.woid);
            writeString(out, "heid", info.heid);
            writeString(out, "cwoid", info.cwoid);
            writeString(out, "cwochid", info.cwochid);
            writeString(out, "cheid", info.cheid);
            // Only the first volume is written, and fromJSON rebuilds at most one volume, so any
            // later volumes are lost in a round trip.
            NBSBookVolume vol = (info.vols != null && info.vols.size() > 0) ? info.vols.get(0) : null;
            if (vol != null) {
                writeString(out, "vid", vol.id);
                writeString(out, "vn", vol.name);
                writeString(out, "ext", vol.extName);
                writeString(out, "bvt", vol.bookVolumeType);
                // These lines undo fromJSON's offsets: index 0 is written as oid 1, and
                // purchaseType 2 as isc 1. The clamp writes isc 0 for both purchaseType 0 and 1.
                // No separate key holds isCharge, so on reading it is derived from this isc: isc 1
                // gives isCharge 1. With no volume, isc is absent and isCharge reads back as 1.
                out.name("oid").value(vol.index + 1);
                out.name("isc").value(Math.max(vol.purchaseType - 1, 0));
            }
            out.endObject();
            out.endArray();
            out.endObject();
        }

        @Override
        public NBSBookInfo read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // The value is taken as a Gson tree and re-serialized to text so the org.json-based
            // fromJSON can parse it. This keeps one parsing path for both network and Gson input.
            String json = JsonParser.parseReader(in).toString();
            try {
                JSONObject jo = new JSONObject(json);
                // A missing dt, or a dt whose first item is empty, yields null rather than an
                // exception.
                return fromJSON(jo.optJSONArray("dt"));
            } catch (JSONException e) {
                // JSONException is wrapped because TypeAdapter.read declares only IOException.
                throw new IOException(e);
            }
        }

        /**
         * Null strings are left out, so on reading the key is absent and optString falls back to
         * null.
         */
        private static void writeString(JsonWriter out, String name, String value) throws IOException {
            if (value != null) {
                out.name(name).value(value);
            }
        }
    }
}
