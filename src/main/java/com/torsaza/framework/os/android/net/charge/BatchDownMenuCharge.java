/*
 * Buys and caches a run of chapters that starts at the subscribed chapter. Callers first set the
 * chapter with setSubscribeInfo and may then set the request parameters with setRequestInfo; every
 * later request reads these fields, so they must be set before startBatch or onClickBatchDownMenu.
 * A batch moves from request to buy, then to a request with "confirmed", then to cacheChapters,
 * which walks the chapters one at a time through cacheNext and ends in finishBatch. The caller's
 * callback is passed along at each step. ChapterKeyCharge's static helpers supply the login,
 * failure, dialog and cache-writing steps.
 */
package com.torsaza.framework.os.android.net.charge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.KeyInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchListInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量下载（购买）后续章节（downloadbatchcachekey）。NBS returns either the keys of the chapters
 * the user may read, which are then cached one by one with their right and recorded as bought,
 * or pay info; the purchase is confirmed with pst=confirmed and a short balance leads to the
 * recharge page. The callback gets the list of cached chapters, or onFailed when nothing was
 * granted. Also used by BookStoreDownCharge and OffOnlineDownloadCharge.
 */
public class BatchDownMenuCharge {
    /** 一次批量下载最多的章节数 */
    static final int BATCH_MAX = 200;
    /**
     * Batch sizes offered in the menu; onClickBatchDownMenu keeps only the sizes below the
     * remaining count.
     */
    private static final int[] BATCH_CHOICES = { 10, 50, 100 };

    private Context mContext;
    private SubscribeChapterInfo subInfo;
    /**
     * Sent with every batch request; a caller that never calls setRequestInfo requests as online.
     */
    private boolean isOnline = true;
    /**
     * The last setter wins. setSubscribeInfo copies the subscription's buy state, and a later
     * setRequestInfo replaces it, which is the order BookStoreDownCharge uses.
     */
    private int isfc;
    private String cv;
    private String coid;
    private String rwy;

    public BatchDownMenuCharge(Activity activity) {
        this.mContext = activity;
    }

    /**
     * Package-level constructor for callers that only have a Context. Without an Activity the menu
     * dialog is skipped, and showPayDialog treats the purchase as cancelled.
     */
    BatchDownMenuCharge(Context context) {
        this.mContext = context;
    }

    public void setSubscribeInfo(SubscribeChapterInfo info) {
        this.subInfo = info;
        // A null info leaves the previous isfc in place; onClickBatchDownMenu and startBatch then
        // fail on the null subInfo.
        if (info != null) {
            this.isfc = info.getBuyChapterState();
        }
    }

    void setRequestInfo(boolean isOnline, int isfc, String cv, String coid, String rwy) {
        this.isOnline = isOnline;
        this.isfc = isfc;
        this.cv = cv;
        this.coid = coid;
        this.rwy = rwy;
    }

    /** 阅读器菜单“批量下载”：选择从本章起下载的章节数后购买并缓存 */
    public void onClickBatchDownMenu(final NBSApiCallback callback) {
        if (subInfo == null) {
            ChapterKeyCharge.failed(mContext, callback);
            return;
        }
        final int remain = remainCount(subInfo.getChapterIndex());
        final List<Integer> counts = new ArrayList<Integer>();
        // Example: remain 90 gives 10, 50 and then 90, labelled "后 10 章", "后 50 章" and "后面全部 90
        // 章"; remain 5 gives only 5. The strict less-than keeps the final "all" entry from
        // repeating a fixed size: remain 50 gives 10 and 50, not 10, 50, 50.
        for (int c : BATCH_CHOICES) {
            if (c < remain) {
                counts.add(c);
            }
        }
        counts.add(remain);
        String[] items = new String[counts.size()];
        for (int i = 0; i < items.length; i++) {
            int c = counts.get(i);
            items[i] = (i == items.length - 1) ? "后面全部 " + c + " 章" : "后 " + c + " 章";
        }
        // A non-Activity context can't show the menu, so the whole remainder is started at once.
        if (!(mContext instanceof Activity)) {
            startBatch(remain, callback, false);
            return;
        }
        new AlertDialog.Builder(mContext).setTitle("批量下载").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startBatch(counts.get(which), callback, false);
            }
        }).show();
    }

    /** 从本章起还可下载的章节数，至少 1，最多 BATCH_MAX */
    int remainCount(int startIndex) {
        // A negative start counts from 0. Examples: max 120 and start 30 give 90; max 120 and
        // start -1 give 120; max 0, or a start past the end, gives 1; max 500 and start 0 give
        // 200.
        int remain = subInfo.getMaxCount() - Math.max(startIndex, 0);
        if (remain < 1) {
            remain = 1;
        }
        return Math.min(remain, BATCH_MAX);
    }

    /**
     * @param autoBuy true: chapters that must be bought are bought without asking (remembered
     *                choice)
     */
    void startBatch(int count, NBSApiCallback callback, boolean autoBuy) {
        if (subInfo == null || ApplicationInfo.nbsApi == null || StringUtil.isEmpty(subInfo.getBookId())) {
            ChapterKeyCharge.failed(mContext, callback);
            return;
        }
        if (!ApplicationInfo.nbsApi.isLogin()) {
            ChapterKeyCharge.toLogin(mContext, callback);
            return;
        }
        // Clamps the count into 1..BATCH_MAX, so 0 becomes 1 and 350 becomes 200. The first
        // request carries no confirmation and no pay mode, which lets the server answer with
        // either keys or a price.
        request(Math.max(1, Math.min(count, BATCH_MAX)), null, null, autoBuy, callback);
    }

    private void request(final int count, final String confirmed, String payModeId, final boolean autoBuy,
            final NBSApiCallback callback) {
        // An automatic purchase runs without a wait dialog.
        WaitDialog wait = autoBuy ? null : new WaitDialog(mContext, true);
        // The start index sent is never below 0, which matches remainCount.
        ApplicationInfo.nbsApi.downBatchChapter(mContext, subInfo.getBookId(), subInfo.getVolumeId(),
                Math.max(subInfo.getChapterIndex(), 0), count, isOnline, confirmed, false, ChapterKeyCharge.PAY_MODE_AMOUNT,
                payModeId, null, null, cv, coid, rwy, autoBuy, isfc, new NBSApiCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onFinished(Object result) {
                        // An empty list is not a grant and falls through to the final failure
                        // branch.
                        if (result instanceof List && !((List<?>) result).isEmpty()) {
                            cacheChapters((List<NBSChapterBatchListInfo>) result, callback);
                        } else if (result instanceof NBSChapterBatchPayInfo) {
                            NBSChapterBatchPayInfo payInfo = (NBSChapterBatchPayInfo) result;
                            // confirmed is set only on the request that follows a purchase. A
                            // price at that point means the payment did not go through, so the
                            // recharge dialog is shown and the batch ends as not bought instead of
                            // asking again.
                            if (confirmed != null) {
                                ChapterKeyCharge.showRecharge(mContext, payInfo.message);
                                refused(callback);
                            } else {
                                buy(count, payInfo, autoBuy, callback);
                            }
                        } else {
                            ChapterKeyCharge.failed(mContext, callback);
                        }
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        if (callback != null) {
                            callback.onFailed(err);
                        }
                    }
                }, wait);
    }

    private void buy(final int count, final NBSChapterBatchPayInfo payInfo, final boolean autoBuy,
            final NBSApiCallback callback) {
        // autoBuy skips the dialog and confirms at once with the server's pay mode. autoBuy stays
        // true, so the confirming request also runs without a wait dialog.
        if (autoBuy) {
            request(count, "confirmed", payInfo.payModeId, true, callback);
            return;
        }
        String title = subInfo.getBookName() + " 批量下载 " + count + " 章";
        ChapterKeyCharge.showPayDialog(mContext, title,
                ChapterKeyCharge.priceText(payInfo.message, payInfo.amount, payInfo.balance), payInfo.amount,
                payInfo.balance, new Runnable() {
                    @Override
                    public void run() {
                        // The confirmed request runs with a wait dialog, and its result goes
                        // through the same onFinished branches.
                        request(count, "confirmed", payInfo.payModeId, false, callback);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        refused(callback);
                    }
                });
    }

    // 依次缓存获准的章节，全部写完后记为已购买并回调
    private void cacheChapters(final List<NBSChapterBatchListInfo> chapters, final NBSApiCallback callback) {
        ChapterKeyCharge.toast(mContext, "开始下载");
        // Holds only the chapters whose cache write succeeded; this list is what finishBatch
        // reports and records.
        final List<NBSChapterBatchListInfo> cached = new ArrayList<NBSChapterBatchListInfo>();
        cacheNext(chapters, 0, cached, callback);
    }

    /**
     * Each chapter starts only after the previous write has called back, so writes never overlap.
     * pos moves forward on success, failure and skip alike, and the walk reaches finishBatch once
     * pos passes the end of the list.
     */
    private void cacheNext(final List<NBSChapterBatchListInfo> chapters, final int pos,
            final List<NBSChapterBatchListInfo> cached, final NBSApiCallback callback) {
        if (pos >= chapters.size()) {
            finishBatch(cached, callback);
            return;
        }
        final NBSChapterBatchListInfo chapter = chapters.get(pos);
        // Entries with no key or a negative index can't be written, so they are skipped and not
        // counted.
        if (chapter == null || StringUtil.isEmpty(chapter.key) || chapter.index < 0) {
            cacheNext(chapters, pos + 1, cached, callback);
            return;
        }
        // Each chapter gets its own subscription, carrying the batch's book and the chapter's own
        // volume id and name.
        SubscribeChapterInfo info = new SubscribeChapterInfo(chapter.index, subInfo.getBookId(), subInfo.getBookName(),
                chapter.vid, chapter.name);
        info.setMaxCount(subInfo.getMaxCount());
        ChapterKeyCharge.writeChapterCache(mContext, info, new KeyInfo(chapter.key, 0, null, 0), new NBSApiCallback() {
            @Override
            public void onFinished(Object item) {
                cached.add(chapter);
                cacheNext(chapters, pos + 1, cached, callback);
            }

            @Override
            public void onFailed(NBSError err) {
                cacheNext(chapters, pos + 1, cached, callback);
            }
        });
    }

    private void finishBatch(final List<NBSChapterBatchListInfo> cached, NBSApiCallback callback) {
        // If nothing was written, the caller gets onFailed even when the server returned keys.
        if (cached.isEmpty()) {
            ChapterKeyCharge.failed(mContext, callback);
            return;
        }
        final String userId = ApplicationInfo.nbsApi.getUserName();
        final String bookId = subInfo.getBookId();
        final NBSBookVolumeSet volumes = new NBSBookVolumeSet();
        for (NBSChapterBatchListInfo chapter : cached) {
            NBSBookVolume vol = new NBSBookVolume();
            vol.id = chapter.vid;
            vol.name = chapter.name;
            vol.index = chapter.index;
            vol.iscp = 1;
            volumes.add(vol);
        }
        // The bought chapters are recorded on a new thread. The toast and the callback below don't
        // wait for it, so the stored purchases may still be missing when onFinished runs.
        new Thread() {
            @Override
            public void run() {
                if (StorageService.instance() != null) {
                    StorageService.instance().insertBoughtChapters(bookId, userId, volumes, true);
                }
            }
        }.start();
        ChapterKeyCharge.toast(mContext, "已下载 " + cached.size() + " 章");
        if (callback != null) {
            // The callback gets the chapters actually cached, which can be fewer than the server
            // returned.
            callback.onFinished(cached);
        }
    }

    private void refused(NBSApiCallback callback) {
        if (callback != null) {
            // Error code 0 with "未购买" marks a batch that was declined or not paid.
            callback.onFailed(new NBSError(0, "未购买"));
        }
    }
}
