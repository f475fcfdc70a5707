/*
 * Reads the batch size a user chose for a book and uses it to buy and cache the following chapters
 * silently. readDefaultDownloadNumber gets a ChargeRemember from the server when logged in and
 * mirrors it into StorageService, keyed by user name and numeric book id; otherwise it reads the
 * stored one. The caller then sets the subscribe info and default count before
 * onOffOnlineReadDown, which hands the work to BatchDownMenuCharge with the count capped by the
 * chapters that remain.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.IFeedbackUI;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 离线阅读时静默下载后续章节：用户记住的批量下载章节数（ChargeRemember）由 NBS 取得并存在本地，
 * 记住时按此数购买并缓存后续章节（BatchDownMenuCharge，不再询问）。
 */
public class OffOnlineDownloadCharge {
    private Context mContext;
    private SubscribeChapterInfo subInfo;
    /**
     * 0 until setDefaultNum is called; onOffOnlineReadDown does nothing while it is 0 or less.
     */
    private int defaultNum;

    public OffOnlineDownloadCharge(Context context) {
        this.mContext = context;
    }

    public void setSubscribeInfo(SubscribeChapterInfo info) {
        this.subInfo = info;
    }

    /** 每次静默下载的章节数 */
    public void setDefaultNum(int num) {
        this.defaultNum = num;
    }

    /**
     * 读取该书记住的批量下载选择。callback gets a ChargeRemember: the server's when logged in (it
     * is then also stored locally), otherwise the one stored for the book, with 0 values when
     * there is none.
     */
    public void readDefaultDownloadNumber(final String bookId, final NBSApiCallback callback, IFeedbackUI ui) {
        // In this case the callback is never called, so the caller gets no answer.
        if (ApplicationInfo.nbsApi == null || StringUtil.isEmpty(bookId)) {
            return;
        }
        // Read before the login check so the local lookup and the storing of the server's answer
        // use the same user key.
        final String userName = ApplicationInfo.nbsApi.getUserName();
        if (!ApplicationInfo.nbsApi.isLogin()) {
            // Zero-valued fallback kept when there is no storage or the book id is not numeric
            // (NumberFormatException); otherwise the stored entry replaces it.
            ChargeRemember local = new ChargeRemember();
            if (StorageService.instance() != null) {
                try {
                    local = StorageService.instance().findBookBatchDownloadNum(userName, Long.parseLong(bookId));
                } catch (NumberFormatException e) {
                }
            }
            callback.onFinished(local);
            return;
        }
        ApplicationInfo.nbsApi.obtainBookBatchDownloadNum(mContext, bookId, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                // Any other result is dropped and the callback is not called.
                if (result instanceof ChargeRemember) {
                    ChargeRemember remember = (ChargeRemember) result;
                    if (StorageService.instance() != null) {
                        try {
                            StorageService.instance().updateBookBatchDownloadNum(userName, Long.parseLong(bookId),
                                    remember.num, remember.remember);
                        } catch (NumberFormatException e) {
                        }
                    }
                    callback.onFinished(remember);
                }
            }
        }, ui);
    }

    /** 静默购买并缓存从本章起 defaultNum 章 */
    public void onOffOnlineReadDown(NBSApiCallback callback) {
        if (subInfo == null || defaultNum <= 0) {
            return;
        }
        BatchDownMenuCharge batch = new BatchDownMenuCharge(mContext);
        batch.setSubscribeInfo(subInfo);
        // The count is the smaller of defaultNum and the chapters left from the current index,
        // e.g. defaultNum 20 with 5 remaining buys 5.
        batch.startBatch(Math.min(defaultNum, batch.remainCount(subInfo.getChapterIndex())), callback, true);
    }
}
