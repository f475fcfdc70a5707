/*
 * Converts between the server's NBSBookInfo and OnlineResource, copying the book fields one to one
 * in both directions. getOnlineResource turns each volume into a chapter through createItem, and
 * creatNBSBookInfo turns each known chapter back into a volume. Both clean the book name in the
 * same way that the cloud shelf path relies on.
 */
package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;

/**
 * 在线书的 NBSBookInfo 与 OnlineResource 之间的转换。
 */
public class OnlineResourceFactory {
    // 两个数组一一对应：文件名中不能用的字符换成同位置的全角字符
    private static final char[] RESERVED_CHARS = new char[] { '\\', '/', ':', '*', '?', '\"', '<', '>', '|' };
    /**
     * The two arrays must stay the same length and in the same order, because checkBookName pairs
     * them by position.
     */
    private static final char[] REPLACE_CHARS = new char[] { '＼', '／', '：', '＊', '？', '〃', '〈', '〉', '｜' };

    /**
     * 把书名中文件名不能用的字符换成全角字符，例如 "a/b:c" 变为 "a／b：c"。
     */
    public static String checkBookName(String name) {
        if (name == null) {
            return null;
        }
        // No replacement character is itself reserved, so the order of the replacements does not
        // matter and cleaning an already cleaned name changes nothing.
        for (int i = 0; i < RESERVED_CHARS.length; i++) {
            name = name.replace(RESERVED_CHARS[i], REPLACE_CHARS[i]);
        }
        return name;
    }

    /**
     * 由书的信息建立在线资源，书信息中的卷按序号成为章节。
     */
    public static OnlineResource getOnlineResource(NBSBookInfo info) {
        if (info == null) {
            return null;
        }
        OnlineResource res = new OnlineResource();
        res.id = info.id;
        res.name = checkBookName(info.name);
        res.cprs = info.cprs;
        res.woid = info.woid;
        res.cwoid = info.cwoid;
        res.cwochid = info.cwochid;
        res.heid = info.heid;
        res.cheid = info.cheid;
        res.supportEntireDownload = info.supportEntireDownload;
        res.wrvd = info.wrvd;
        res.coverUrl = info.coverUrl;
        res.cv = info.cv;
        res.coid = info.coid;
        res.rwy = info.rwy;
        res.es = info.es;
        res.updateTime = info.itemTimestamp;
        // The declared count is kept apart from the list, so getItemCount still reports the full
        // book when only some volumes are present.
        res.setItemCount(info.volumeCount);
        if (info.vols != null) {
            // Null volumes are skipped; volumes with a negative index are dropped by setItem.
            for (int i = 0; i < info.vols.size(); i++) {
                NBSBookVolume vol = info.vols.get(i);
                if (vol != null) {
                    res.setItem(createItem(vol));
                }
            }
        }
        return res;
    }

    /**
     * 由在线资源建立书的信息，已知的章节依序号成为卷。
     */
    public static NBSBookInfo creatNBSBookInfo(OnlineResource res) {
        if (res == null) {
            return null;
        }
        NBSBookInfo info = new NBSBookInfo();
        info.id = res.id;
        info.name = res.name;
        info.cprs = res.cprs;
        info.woid = res.woid;
        info.cwoid = res.cwoid;
        info.cwochid = res.cwochid;
        info.heid = res.heid;
        info.cheid = res.cheid;
        info.supportEntireDownload = res.supportEntireDownload;
        info.wrvd = res.wrvd;
        info.coverUrl = res.coverUrl;
        info.cv = res.cv;
        info.coid = res.coid;
        info.rwy = res.rwy;
        info.es = res.es;
        info.itemTimestamp = res.updateTime;
        // The count is taken before the loop, so volumeCount may be larger than the number of vols
        // when some chapters are still missing.
        info.volumeCount = res.getItemCount();
        info.vols = new NBSBookVolumeSet();
        // Gaps in the chapter list give no volume, so the vols keep chapter order but may not have
        // consecutive indexes.
        for (int i = 0; i < res.getItemCount(); i++) {
            OnlineResourceItem item = res.getItem(i);
            if (item != null) {
                NBSBookVolume vol = new NBSBookVolume();
                vol.id = item.id;
                vol.index = item.index;
                vol.name = item.title;
                vol.purchaseType = item.purchaseType;
                // Each volume points back to the info object that holds it.
                vol.owner = info;
                info.vols.add(vol);
            }
        }
        return info;
    }

    /**
     * 由一卷的信息建立章节。
     */
    static OnlineResourceItem createItem(NBSBookVolume vol) {
        OnlineResourceItem item = new OnlineResourceItem();
        // innerFilePath is set from the index inside init, so the chapter can be found as an inner
        // file by its number.
        item.init(vol.id, (int) vol.index, vol.purchaseType, vol.name);
        return item;
    }
}
