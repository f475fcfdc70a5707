/*
 * Turns a book-store request into a BatchDownMenuCharge batch. Each entry point builds a
 * SubscribeChapterInfo for the start chapter, sets the book's chapter count and the request
 * parameters on a new batch, then starts it with a chapter count. bookName and defaultNum are kept
 * between calls and are read only when a batch is built.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.util.StringUtil;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 书城的批量下载：书城详情页的“批量下载”和无版权图书的章节下载，经 BatchDownMenuCharge 购买并
 * 缓存章节。
 */
public class BookStoreDownCharge {
    private Context mContext;
    private String bookName;
    private int defaultNum;

    public BookStoreDownCharge(Context context) {
        this.mContext = context;
    }

    public void setBookName(String name) {
        this.bookName = name;
    }

    /** 默认下载的章节数，0 表示到书末 */
    public void setDefaultNum(int num) {
        this.defaultNum = num;
    }

    /**
     * @param desc {"oid":起始章节,"bid":书,"bn":书名,"count":章节数,"isFree":..,"svid":起始章节id,
     *             "cv":..,"coid":..,"rwy":..}; count "0" means the default number
     */
    public void onBookStoreBKDetailDown(String desc, NBSBookInfo info) {
        try {
            JSONObject jo = new JSONObject(desc);
            // The JSON's bid wins; info's id is used only when the key is absent.
            String bid = jo.optString("bid", info != null ? info.id : null);
            // info's name wins here; the URL-decoded "bn" is used only when info has none.
            String name = (info != null && !StringUtil.isEmpty(info.name)) ? info.name
                    : URLDecoder.decode(jo.optString("bn", ""), "UTF-8");
            int start = jo.optInt("oid", 0);
            int count = 0;
            try {
                // count arrives as a string; a non-number is treated like "0".
                count = Integer.parseInt(jo.optString("count", "0"));
            } catch (NumberFormatException e) {
                count = 0;
            }
            SubscribeChapterInfo subInfo = new SubscribeChapterInfo(start, bid, name, jo.optString("svid", "0"), null);
            // Without info the chapter count is 0, so remainCount returns 1 and a default-size
            // batch downloads a single chapter.
            subInfo.setMaxCount(info != null ? info.volumeCount : 0);
            BatchDownMenuCharge batch = new BatchDownMenuCharge(mContext);
            batch.setSubscribeInfo(subInfo);
            batch.setRequestInfo(true, jo.optInt("isFree", 0), jo.optString("cv", null), jo.optString("coid", null),
                    jo.optString("rwy", null));
            // No callback is passed, so the user learns the result only from the batch's toasts
            // and dialogs.
            batch.startBatch(count > 0 ? count : chapterCount(batch, start), null, false);
        } catch (Exception e) {
            // Bad JSON or a failed decode ends with the general failure toast.
            ChapterKeyCharge.failed(mContext, null);
        }
    }

    /**
     * 无版权图书（cprs 2）从 startID 章起下载。callback gets the cached chapters or onFailed.
     */
    public void withoutCopyRightChapterDownload(int startID, int isFree, NBSBookInfo info, boolean isOnlinBookStore,
            NBSApiCallback callback) {
        if (info == null) {
            ChapterKeyCharge.failed(mContext, callback);
            return;
        }
        // The first volume's id stands in for the start chapter's volume; it is null when the book
        // has no volumes.
        String volumeId = (info.vols != null && info.vols.size() > 0) ? info.vols.get(0).id : null;
        String name = StringUtil.isEmpty(bookName) ? info.name : bookName;
        SubscribeChapterInfo subInfo = new SubscribeChapterInfo(startID, info.id, name, volumeId, null);
        subInfo.setMaxCount(info.volumeCount);
        BatchDownMenuCharge batch = new BatchDownMenuCharge(mContext);
        batch.setSubscribeInfo(subInfo);
        batch.setRequestInfo(isOnlinBookStore, isFree, info.cv, info.coid, info.rwy);
        // Requests everything from startID to the end of the book, capped at BATCH_MAX.
        batch.startBatch(batch.remainCount(startID), callback, false);
    }

    private int chapterCount(BatchDownMenuCharge batch, int start) {
        int remain = batch.remainCount(start);
        // Example: remain 90 with defaultNum 30 gives 30; defaultNum 0 gives 90.
        return (defaultNum > 0) ? Math.min(defaultNum, remain) : remain;
    }
}
