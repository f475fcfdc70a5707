/*
 * Submits a promotion or VIP purchase to NBS in up to two rounds through request. The first round
 * sends no status, and the server answers with a price that showPayDialog offers to the user;
 * confirming sends the same request again with the confirmed status. A String result in either
 * round goes to done, which shows the message, flags the VIP data for reload, refreshes the
 * profile and passes the message on. A price in the confirmed round opens the recharge prompt
 * instead. Other results and failures are reported through ChapterKeyCharge and the callback,
 * which comes from setCallBack or, through submit, from the caller.
 */
package com.torsaza.framework.os.android.net.charge;

import android.content.Context;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.nbs.NBSBookPaymentInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 促销和会员（VIP）购买（submitpromotionuserpay）。NBS first answers with the price
 * (NBSBookPaymentInfo), which the user confirms (pst=confirmed); the server's message ("ms")
 * means the purchase is done, and a price again after confirming means the balance is short,
 * which leads to the recharge page. The callback set with setCallBack gets the message; a
 * failure is shown to the user and handed to it.
 */
public class CheckPromotionCharge {
    /**
     * Status meaning the user has accepted the price; fast purchases send it in the first request
     * and skip the price dialog.
     */
    private static final String CONFIRMED = "confirmed";

    private Context mContext;
    /**
     * Used by getPromotion and getVip; stays null until setCallBack is called, and done and
     * onFailed check it for null.
     */
    private NBSApiCallback callBack;

    public CheckPromotionCharge(Context context) {
        this.mContext = context;
    }

    public void setCallBack(NBSApiCallback callback) {
        this.callBack = callback;
    }

    /**
     * @param id     活动 id
     * @param svn    支付方式 id
     * @param mark   名称，'#' 之后的部分不显示
     * @param isFast true: 快速支付，不再询问
     */
    public void getPromotion(int id, int svn, String mark, boolean isFast) {
        // The ids go to the server as decimal strings, e.g. id 12 becomes "12".
        submit(Integer.toString(id), Integer.toString(svn), mark, isFast, callBack);
    }

    /** 购买会员 */
    public void getVip(int id, int svn, String mark) {
        submit(Integer.toString(id), Integer.toString(svn), mark, false, callBack);
    }

    /**
     * Package-private so ChargeVip can pass its own callback. Without an NBS API it reports a
     * failure, and without a login it goes to the login path; both return before any request is
     * sent.
     */
    void submit(final String activityId, final String payId, String mark, boolean isFast, final NBSApiCallback callback) {
        if (ApplicationInfo.nbsApi == null) {
            ChapterKeyCharge.failed(mContext, callback);
            return;
        }
        if (!ApplicationInfo.nbsApi.isLogin()) {
            ChapterKeyCharge.toLogin(mContext, callback);
            return;
        }
        final String name = displayName(mark);
        if (isFast) {
            request(activityId, payId, CONFIRMED, name, callback);
        } else {
            request(activityId, payId, null, name, callback);
        }
    }

    private void request(final String activityId, final String payId, final String status, final String name,
            final NBSApiCallback callback) {
        // The dialog is handed to doPromotion together with the request.
        WaitDialog wait = new WaitDialog(mContext, true);
        ApplicationInfo.nbsApi.doPromotion(mContext, activityId, payId, status, ChapterKeyCharge.PAY_MODE_AMOUNT, null,
                new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        if (result instanceof String) {
                            done((String) result, callback);
                        } else if (result instanceof NBSBookPaymentInfo) {
                            final NBSBookPaymentInfo payInfo = (NBSBookPaymentInfo) result;
                            // A non-null status means this was the confirmed round, so a price
                            // here is treated as a short balance and leads to the recharge prompt
                            // rather than another confirm dialog, which could otherwise repeat
                            // without end.
                            if (status != null) {
                                ChapterKeyCharge.showRecharge(mContext,
                                        ChapterKeyCharge.priceText(payInfo.message, payInfo.price, payInfo.balance));
                                return;
                            }
                            ChapterKeyCharge.showPayDialog(mContext, name,
                                    ChapterKeyCharge.priceText(payInfo.message, payInfo.price, payInfo.balance),
                                    payInfo.price, payInfo.balance, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Resends the same activity and pay ids with
                                            // CONFIRMED, so a further price answer takes the
                                            // recharge branch above.
                                            request(activityId, payId, CONFIRMED, name, callback);
                                        }
                                    }, new Runnable() {
                                        // Cancelling the dialog does nothing, and the callback is
                                        // not told.
                                        @Override
                                        public void run() {
                                        }
                                    });
                        } else {
                            ChapterKeyCharge.failed(mContext, callback);
                        }
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        ChapterKeyCharge.toast(mContext, err.errMsg);
                        if (callback != null) {
                            callback.onFailed(err);
                        }
                    }
                }, wait);
    }

    // 购买成功：提示服务器的消息，刷新会员信息
    private void done(String message, NBSApiCallback callback) {
        if (!StringUtil.isEmpty(message)) {
            ChapterKeyCharge.toast(mContext, message);
        }
        // The VIP reload flag is set even when there is no current profile to refresh.
        AppManager.getInstance().isNeedReloadVip = true;
        if (UserProfileManageService.currentUserProfile() != null) {
            UserProfileManageService.updateProfile(mContext, true);
        }
        if (callback != null) {
            callback.onFinished(message);
        }
    }

    /**
     * For example, "月卡#3" gives "月卡". "#abc" has '#' at index 0 and stays unchanged, and a null or
     * empty mark gives "购买".
     */
    private static String displayName(String mark) {
        if (StringUtil.isEmpty(mark)) {
            return "购买";
        }
        int index = mark.indexOf('#');
        return index > 0 ? mark.substring(0, index) : mark;
    }
}
