/*
 * Guards the opening of a volume. onClickChapterCategory checks login and asks the server whether
 * the volume can be read. buy and confirmBuy handle a price, and after payment the server is asked
 * once more. For a single chapter, a grant also fetches the chapter's key through ChapterKeyCharge
 * so that the cached chapter carries its right. bookInfo and subInfo must be set beforehand, and
 * every step reads them.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.KeyInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 从书城或目录阅读、下载一个章节（或整本）前检查是否已购买（downloadbookvalid）。Only when NBS
 * answers that the volume may be read ("ok") does the callback get onFinished("ok"); a volume
 * that must be paid for is offered for sale (downloadbookcdn, pst=confirmed) and checked again.
 * A cancelled or refused purchase, or a failure, ends in onFailed, so the caller never reads an
 * unpaid volume.
 */
public class ChapterCategoryCharge {
    /**
     * The server's answer for a readable volume, and also the value passed to onFinished.
     */
    private static final String GRANTED = "ok";

    private Context mContext;
    private NBSBookInfo bookInfo;
    private SubscribeChapterInfo subInfo;

    public ChapterCategoryCharge(Context context) {
        this.mContext = context;
    }

    public void setBookInfo(NBSBookInfo info) {
        this.bookInfo = info;
    }

    public void setSubscribeInfo(SubscribeChapterInfo info) {
        this.subInfo = info;
    }

    public void onClickChapterCategory(NBSApiCallback callback) {
        if (subInfo == null || ApplicationInfo.nbsApi == null || StringUtil.isEmpty(subInfo.getVolumeId())) {
            ChapterKeyCharge.failed(mContext, callback);
            return;
        }
        if (!ApplicationInfo.nbsApi.isLogin()) {
            ChapterKeyCharge.toLogin(mContext, callback);
            return;
        }
        checkCharge(callback, false);
    }

    private void checkCharge(final NBSApiCallback callback, final boolean afterBuy) {
        // The book's cv, coid and rwy are sent with the check when bookInfo is set; otherwise they
        // are null.
        String cv = null;
        String coid = null;
        String rwy = null;
        if (bookInfo != null) {
            cv = bookInfo.cv;
            coid = bookInfo.coid;
            rwy = bookInfo.rwy;
        }
        WaitDialog wait = new WaitDialog(mContext, true);
        ApplicationInfo.nbsApi.checkBookCharge(mContext, subInfo.getVolumeId(), subInfo.getOrderId(), subInfo.getBookId(),
                null, cv, coid, rwy, new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        // An index of 0 or more means a single chapter, whose key must be cached
                        // before reading. A negative index means the whole book, which is passed
                        // on as readable right away.
                        if (GRANTED.equals(result) && subInfo.getChapterIndex() >= 0) {
                            keyChapter(callback);
                        } else if (GRANTED.equals(result)) {
                            callback.onFinished(GRANTED);
                        } else if (result instanceof NBSChapterBatchPayInfo) {
                            NBSChapterBatchPayInfo payInfo = (NBSChapterBatchPayInfo) result;
                            // A volume with a price loses its single cache, so it can't be opened
                            // offline.
                            ChapterKeyCharge.removeChapterCache(mContext, subInfo);
                            // afterBuy is true only on the check that follows a payment. A price
                            // then means the payment didn't take effect, so the user is sent to
                            // recharge and not offered the purchase again; a click therefore leads
                            // to at most one purchase round.
                            if (afterBuy) {
                                ChapterKeyCharge.showRecharge(mContext, payInfo.message);
                                refused(callback);
                            } else {
                                buy(payInfo, callback);
                            }
                        } else {
                            ChapterKeyCharge.failed(mContext, callback);
                        }
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        callback.onFailed(err);
                    }
                }, wait);
    }

    private void buy(final NBSChapterBatchPayInfo payInfo, final NBSApiCallback callback) {
        // The dialog title falls back to the subscription's book name when bookInfo has no name.
        String title = (bookInfo != null && !StringUtil.isEmpty(bookInfo.name)) ? bookInfo.name : subInfo.getBookName();
        ChapterKeyCharge.showPayDialog(mContext, title,
                ChapterKeyCharge.priceText(payInfo.message, payInfo.amount, payInfo.balance), payInfo.amount,
                payInfo.balance, new Runnable() {
                    @Override
                    public void run() {
                        confirmBuy(payInfo, callback);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        refused(callback);
                    }
                });
    }

    private void confirmBuy(NBSChapterBatchPayInfo payInfo, final NBSApiCallback callback) {
        WaitDialog wait = new WaitDialog(mContext, true);
        ApplicationInfo.nbsApi.confirmedBuyBook(mContext, subInfo.getVolumeId(), payInfo.payModeId,
                ChapterKeyCharge.PAY_MODE_AMOUNT, new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        // Only an NBSBookPaymentInfo leads on to the second check; any other
                        // result ends in the general failure.
                        if (result instanceof NBSBookPaymentInfo) {
                            // 付款后再向服务器确认已购买
                            checkCharge(callback, true);
                        } else {
                            ChapterKeyCharge.failed(mContext, callback);
                        }
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        // The server's error is dropped and replaced by the general failure toast
                        // and error.
                        ChapterKeyCharge.failed(mContext, callback);
                    }
                }, wait);
    }

    // 可阅读的单章：取它的密钥，缓存的章节记下阅读权限（收费书的章节没有权限或免费标记时阅读器不打开）
    private void keyChapter(final NBSApiCallback callback) {
        ChapterKeyCharge key = new ChapterKeyCharge(mContext);
        key.setSubscribeInfo(subInfo);
        // autoBuy is false, so if the key request itself comes back with a price, ChapterKeyCharge
        // shows its own buy dialog.
        key.downloadCacheKey(new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                // ChapterKeyCharge ends a declined purchase with onFinished(payInfo), which is not
                // a KeyInfo, so that case lands in refused.
                if (result instanceof KeyInfo) {
                    callback.onFinished(GRANTED);
                } else {
                    refused(callback);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                callback.onFailed(err);
            }
        }, false);
    }

    // 未购买：不给阅读
    private void refused(NBSApiCallback callback) {
        // Error code 0 with "未购买", as in BatchDownMenuCharge.
        callback.onFailed(new NBSError(0, "未购买"));
    }
}
