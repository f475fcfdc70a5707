/*
 * Fetches a chapter's key, buys the chapter when needed, and writes the chapter's offline cache
 * with the resulting right. The instance path runs from downloadCacheKey to requestKey and then to
 * granted. When a price comes back, it goes to buy and confirmBuy and returns to requestKey with
 * afterBuy set. The whole path works on the subInfo set beforehand. The static helpers are shared
 * by the package's charge classes: applyKey and writeChapterCache give a cache its right,
 * removeChapterCache drops it, and the dialog, login and failure helpers end a flow the same way
 * for every caller.
 */
package com.torsaza.framework.os.android.net.charge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.KOCResourceSerializer;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.KeyInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.CacheManager;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;

/**
 * 章节密钥：向 NBS 取一个章节的阅读权限（downloadcachekey）。Granted, the chapter cache is
 * written with the key's right (bought, VIP until the membership end, or free until a date) and
 * the callback gets the KeyInfo. Not granted, the chapter's stale single cache is removed and the
 * user is asked to buy; buying goes through NBS (pst=confirmed), and a short balance leads to the
 * recharge page. A refused or cancelled purchase ends with onFinished(NBSChapterBatchPayInfo),
 * a failure with onFailed: never with onFinished(null), which opens the chapter.
 */
public class ChapterKeyCharge {
    /** 已购买章节的截止日期 */
    static final String BOUGHT_DATE = "3000-01-01";
    /** 付费方式：书币 */
    static final String PAY_MODE_AMOUNT = "amt";

    private Context mContext;
    private SubscribeChapterInfo subInfo;

    public ChapterKeyCharge(Context context) {
        this.mContext = context;
    }

    public void setSubscribeInfo(SubscribeChapterInfo info) {
        this.subInfo = info;
    }

    /**
     * @param autoBuy true: a chapter that must be bought is bought at once (the user chose to
     *                remember the purchase); false: the user is asked first
     */
    public void downloadCacheKey(NBSApiCallback callback, boolean autoBuy) {
        // A missing subscription, API or volume id fails at once, before any login check.
        if (subInfo == null || ApplicationInfo.nbsApi == null || StringUtil.isEmpty(subInfo.getVolumeId())) {
            failed(mContext, callback);
            return;
        }
        if (!ApplicationInfo.nbsApi.isLogin()) {
            toLogin(mContext, callback);
            return;
        }
        requestKey(callback, autoBuy, false);
    }

    private void requestKey(final NBSApiCallback callback, final boolean autoBuy, final boolean afterBuy) {
        final WaitDialog wait = new WaitDialog(mContext, true);
        ApplicationInfo.nbsApi.checkNeedKey(mContext, subInfo.getVolumeId(), subInfo.getOrderId(), subInfo.getBookId(),
                null, new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        // The server answers with either a JSON array whose first object is the
                        // key, or a price.
                        if (result instanceof JSONArray) {
                            KeyInfo key = KeyInfo.fromJSON(((JSONArray) result).optJSONObject(0));
                            // A key without a vok can't open the chapter, so it counts as a
                            // failure.
                            if (key == null || StringUtil.isEmpty(key.getVok())) {
                                failed(mContext, callback);
                            } else {
                                granted(key, callback);
                            }
                        } else if (result instanceof NBSChapterBatchPayInfo) {
                            NBSChapterBatchPayInfo payInfo = (NBSChapterBatchPayInfo) result;
                            // Dropping the single cache stops a chapter whose right has lapsed
                            // from opening offline.
                            removeChapterCache(mContext, subInfo);
                            // A price right after a confirmed purchase ends the flow here, so buy
                            // is never reached a second time.
                            if (afterBuy) {
                                // 已确认购买仍无权限：余额不足
                                showRecharge(mContext, payInfo.message);
                                callback.onFinished(payInfo);
                            } else {
                                buy(payInfo, callback, autoBuy);
                            }
                        } else {
                            failed(mContext, callback);
                        }
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        callback.onFailed(err);
                    }
                }, wait);
    }

    private void granted(final KeyInfo key, final NBSApiCallback callback) {
        writeChapterCache(mContext, subInfo, key, new NBSApiCallback() {
            @Override
            public void onFinished(Object item) {
                callback.onFinished(key);
            }

            @Override
            public void onFailed(NBSError err) {
                callback.onFailed(err);
            }
        });
    }

    private void buy(final NBSChapterBatchPayInfo payInfo, final NBSApiCallback callback, boolean autoBuy) {
        // autoBuy confirms without a dialog and passes remember as true to the server.
        if (autoBuy) {
            confirmBuy(payInfo, callback, true);
            return;
        }
        showPayDialog(mContext, subInfo.getVolumeName(), payMessage(payInfo), payInfo.amount, payInfo.balance,
                new Runnable() {
                    @Override
                    public void run() {
                        confirmBuy(payInfo, callback, false);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling reports the price info, not a failure, so the caller can tell
                        // a declined purchase from an error.
                        callback.onFinished(payInfo);
                    }
                });
    }

    private String payMessage(NBSChapterBatchPayInfo payInfo) {
        StringBuilder msg = new StringBuilder();
        // Example: showCacheTitle 2 with an empty message, amount 20 and balance 30 gives
        // "会员已到期，本章需要购买。\n需要 20 书币，当前余额 30 书币". Any value other than 2 or 3 gives only the price
        // text.
        if (subInfo.getShowCacheTitle() == 2) {
            msg.append("会员已到期，本章需要购买。\n");
        } else if (subInfo.getShowCacheTitle() == 3) {
            msg.append("限时免费已结束，本章需要购买。\n");
        }
        msg.append(priceText(payInfo.message, payInfo.amount, payInfo.balance));
        return msg.toString();
    }

    private void confirmBuy(final NBSChapterBatchPayInfo payInfo, final NBSApiCallback callback, boolean remember) {
        final WaitDialog wait = new WaitDialog(mContext, true);
        ApplicationInfo.nbsApi.confirmedNeedKey(mContext, subInfo.getVolumeId(), subInfo.getOrderId(), subInfo.getBookId(),
                payInfo.payModeId, PAY_MODE_AMOUNT, null, null, remember, new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        // Any String result counts as a completed purchase; its content is not
                        // read.
                        if (result instanceof String) {
                            // 购买成功：重新取完整的密钥（含权限和期限）
                            requestKey(callback, false, true);
                        } else if (result instanceof NBSBookPaymentInfo) {
                            // A payment info here means the purchase did not complete, so recharge
                            // is offered and the flow ends the same way as a cancel.
                            showRecharge(mContext, ((NBSBookPaymentInfo) result).message);
                            callback.onFinished(payInfo);
                        } else {
                            failed(mContext, callback);
                        }
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        callback.onFailed(err);
                    }
                }, wait);
    }

    // ---------------------------------------------------------------------------------------
    // Shared by the charge classes of this package.

    /**
     * Sets a cached chapter's right from its key, with the rule of NewChapterPage.setCacheInfo:
     * read through VIP (flag 2, until the membership end), limited-time free (flag 3, until ifld),
     * or bought (flag 1, "3000-01-01").
     */
    static void applyKey(OnlineResourceItem item, KeyInfo key) {
        NBSUserInfo user = AppManager.getInstance().getUserInfo();
        // Limited-time free wins over VIP, because the VIP branch needs ifl other than 1.
        // Examples: ifl 1 with vipday 30 gives flag 3 until ifld; ifl 0, ivippay 0 and vipday 30
        // give flag 2 until memberUnuselessTime. With ifl 0, ivippay 1, no user or vipday 0 gives
        // flag 1 with BOUGHT_DATE.
        if (key.getIvippay() != 1 && user != null && user.vipday > 0 && key.getIfl() != 1) {
            item.flag = 2;
            item.dateTime = user.memberUnuselessTime;
        } else if (key.getIfl() == 1) {
            item.flag = 3;
            item.dateTime = key.getIfld();
        } else {
            item.flag = 1;
            item.dateTime = BOUGHT_DATE;
        }
        // The key is set in every branch.
        item.key = key.getVok();
    }

    /** 单章缓存文件：<书目录>/<书名>_<index + 1>.koc */
    static File chapterCacheFile(Context context, String userName, String bookName, int index) {
        // Example: index 0 of book "X" gives "X_1.koc"; the +1 matches the index + 1 passed to
        // isSingleKocExist.
        return new File(KOCFileUtil.getBookPath(context, userName, bookName), bookName + "_" + (index + 1) + ".koc");
    }

    /**
     * Writes the chapter's single cache with the key's right. An existing cache of this device
     * keeps its content and gets the new right; otherwise the content is downloaded and written
     * by CacheManager. done gets the cached item (main thread) or onFailed.
     */
    static void writeChapterCache(final Context context, SubscribeChapterInfo info, KeyInfo key,
            final NBSApiCallback done) {
        final String userName = ApplicationInfo.nbsApi.getUserName();
        final String bookId = info.getBookId();
        final String bookName = info.getBookName();
        final int index = info.getChapterIndex();
        // These values build the file name. If any is missing, done.onFailed runs at once on the
        // caller's thread with error 0.
        if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(bookName) || index < 0) {
            done.onFailed(NBSError.fromErrCode(0));
            return;
        }
        final File file = chapterCacheFile(context, userName, bookName, index);
        OnlineResourceItem cached = null;
        if (KOCFileUtil.isSingleKocExist(context, userName, bookName, index + 1)) {
            cached = new KOCResourceSerializer().readItem(file, index);
        }
        // Only a fully downloaded cache is reused; a partial cache, or a read that returns null,
        // is downloaded again below.
        if (cached != null && cached.getDownLoadState() == OnlineResourceItem.DOWNLOADED) {
            // The right is applied before the thread starts, so the item is complete when it is
            // written.
            applyKey(cached, key);
            final OnlineResourceItem item = cached;
            // The Handler posts the result so that done runs on the main thread, whichever thread
            // writes the file.
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean ok = rewriteChapterCache(file, userName, bookId, item);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                done.onFinished(item);
                            } else {
                                done.onFailed(NBSError.fromErrCode(0));
                            }
                        }
                    });
                }
            }, "chapter-key-cache").start();
            return;
        }
        // With no reusable cache, a one-item resource is built from the book id, the name, the
        // chapter count and the item with its right. It is handed to CacheManager before
        // startCache downloads chapter index and reports to done.
        OnlineResource res = new OnlineResource();
        res.id = bookId;
        res.name = bookName;
        res.setItemCount(info.getMaxCount());
        OnlineResourceItem item = new OnlineResourceItem();
        item.init(info.getVolumeId(), index, 2, info.getVolumeName());
        applyKey(item, key);
        res.setItem(item);
        CacheManager.getInstance().setOnlineResouce(res);
        CacheManager.getInstance().startCache(index, done);
    }

    // 先写临时文件再改名，写到一半失败时不留下残缺的缓存
    private static boolean rewriteChapterCache(File file, String userName, String bookId, OnlineResourceItem item) {
        // The temporary file sits beside the cache, so renameTo stays within one directory.
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream os = null;
        try {
            os = new FileOutputStream(tmp, false);
            KOCResourceSerializer koc = new KOCResourceSerializer();
            koc.writeHeader(os, userName, bookId, Integer.toString(item.index));
            koc.writeItem(os, item);
            // The stream is closed before the rename, and os is set to null so that finally
            // doesn't close it again.
            os.close();
            os = null;
            // A failure to delete the old file or to rename leaves no .tmp file behind and returns
            // false.
            if (file.exists() && !file.delete()) {
                tmp.delete();
                return false;
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            // Any write error removes the temporary file and reports false.
            tmp.delete();
            return false;
        } finally {
            // Closes the stream when writing threw before the close; an error from this close is
            // ignored.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** 没有阅读权限的章节：删除它过期的单章缓存，不能再离线打开 */
    static void removeChapterCache(Context context, SubscribeChapterInfo info) {
        // Does nothing when the file name can't be built; no error is reported.
        if (ApplicationInfo.nbsApi == null || info == null || info.getChapterIndex() < 0
                || StringUtil.isEmpty(info.getBookName())) {
            return;
        }
        String userName = ApplicationInfo.nbsApi.getUserName();
        if (StringUtil.isEmpty(userName)) {
            return;
        }
        File file = chapterCacheFile(context, userName, info.getBookName(), info.getChapterIndex());
        // Only an existing plain file is deleted; a missing cache is not an error.
        if (file.isFile()) {
            file.delete();
        }
    }

    /** 价格说明，例如 "本章需 20 书币，余额 5 书币" */
    static String priceText(String message, int amount, int balance) {
        // A server message wins. Example: an empty message with amount 20 and balance 5 gives "需要
        // 20 书币，当前余额 5 书币".
        if (!StringUtil.isEmpty(message)) {
            return message;
        }
        return "需要 " + amount + " 书币，当前余额 " + balance + " 书币";
    }

    /**
     * The buy dialog: buy or cancel, and recharge instead of buy when the balance is known to be
     * short. Without an Activity no dialog can be shown and the purchase counts as cancelled.
     */
    static void showPayDialog(final Context context, String title, String message, int amount, int balance,
            final Runnable onBuy, final Runnable onCancel) {
        // A finishing Activity is treated like a missing one.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            onCancel.run();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringUtil.isEmpty(title) ? "购买" : title);
        builder.setMessage(message);
        // Example: amount 20 with balance 5 shows "充值"; amount 20 with balance 20, or amount 0,
        // shows "购买".
        if (amount > 0 && balance < amount) {
            builder.setPositiveButton("充值", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Recharge opens the recharge page and also ends the purchase as cancelled, so
                    // the caller's flow still finishes.
                    ChargeCenter.recharge(context);
                    onCancel.run();
                }
            });
        } else {
            builder.setPositiveButton("购买", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBuy.run();
                }
            });
        }
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancel.run();
            }
        });
        // Back or a touch outside the dialog also runs onCancel, so the flow ends there too.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancel.run();
            }
        });
        builder.show();
    }

    /** 余额不足：询问后打开充值页面 */
    static void showRecharge(final Context context, String message) {
        // Without a usable Activity, only a toast tells the user.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            toast(context, "余额不足，请充值");
            return;
        }
        // Only informs the user: there is no callback here, so callers end their own flow after
        // calling it.
        new AlertDialog.Builder(context).setTitle("余额不足")
                .setMessage(StringUtil.isEmpty(message) ? "余额不足，是否去充值？" : message)
                .setPositiveButton("充值", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChargeCenter.recharge(context);
                    }
                }).setNegativeButton("取消", null).show();
    }

    /** 未登录：打开登录页，callback.onFailed */
    static void toLogin(Context context, NBSApiCallback callback) {
        if (context instanceof Activity) {
            ChargeCenter.userLogin(context);
        } else {
            toast(context, "当前未登录");
        }
        if (callback != null) {
            // ERR_LOGIN_EXPIRED lets callers tell a login problem apart from other failures.
            callback.onFailed(new NBSError(NBSError.ERR_LOGIN_EXPIRED, "当前未登录"));
        }
    }

    static void failed(Context context, NBSApiCallback callback) {
        // Shows the generic error string, and the callback gets the error for code 0.
        toast(context, context.getString(R.string.js_all_error));
        if (callback != null) {
            callback.onFailed(NBSError.fromErrCode(0));
        }
    }

    static void toast(Context context, String text) {
        // A null context shows no toast.
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
