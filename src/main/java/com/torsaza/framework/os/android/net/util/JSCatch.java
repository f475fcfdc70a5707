/*
 * A bridge object whose @JavascriptInterface methods let page script in a WebView drive reading,
 * payment, sharing, sign-in and navigation actions in the app. Most entry points follow one
 * pattern. First isJustClick drops repeats that come within 500 ms, using a static timestamp
 * shared by every instance. Then a missing network triggers ApplicationInfo.youNeedToOpenNet, and
 * otherwise the call is handed to the ChargeCenter built in the constructor. A few calls go to
 * ChargeVip, Share, RechargeActivity or SignManager instead. UserLoginOut, CheckBookVersion and
 * onFocus do nothing until the matching setter has supplied a callback or page.
 */
package com.torsaza.framework.os.android.net.util;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torsaza.framework.model.file.format.online.IOnlineViewerCallback;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSVipCardPrice;
import com.torsaza.framework.os.android.net.charge.ChargeVip;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.net.share.Share;
import com.torsaza.framework.os.android.ui.activity.RechargeActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.IHomeScreenPage;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.sign.SignManager;
import com.torsaza.framework.umeng.UmengService;

public class JSCatch {
    /**
     * Created once per instance from the constructor's Context and the target of nearly every JS
     * call, so its state lives as long as this bridge.
     */
    private ChargeCenter manager = null;
    /**
     * Only SubmitPomotion uses this; it receives a NBSVipCardPrice built from the script's
     * arguments.
     */
    private ChargeVip chargevip = null;
    /**
     * Stays null until setCallBack is called, and UserLoginOut then calls nothing.
     */
    private INBSApiCallback iCallback;
    /**
     * Static, so one throttle window is shared by all JSCatch instances and by isJustClick,
     * isNextJustClick and setClickTime. It starts at 0, so the very first check always passes.
     */
    private static long clickTime;
    private Context ctx;

    /**
     * Set through setTitleChangetCallback; CheckBookVersion skips its work while this is null.
     */
    private IOnlineViewerCallback mViewCallback;
    /**
     * Set through setIHomeScreenPage; onFocus forwards to it only when it is non-null.
     */
    private IHomeScreenPage page;

    public JSCatch(Context ctx) {
        manager = new ChargeCenter(ctx);
        this.ctx = ctx;
        chargevip = new ChargeVip(ctx);
    }

    /**
     * 判断是否可以进行操作
     */
    private boolean canGoForward() {
        // isJustClick runs before the network test, and a passing check stores the current time
        // first. A tap made while offline therefore still starts a new 500 ms window, and a retry
        // inside that window is dropped silently instead of showing the network prompt again.
        boolean can_go = false;
        if (!isJustClick()) {
            if (!AndroidHardware.networkIsAvailable(ctx)) {
                ApplicationInfo.youNeedToOpenNet(ctx);
            } else {
                can_go = true;
            }
        }
        return can_go;
    }

    /**
     * 立即阅读(点击立即阅读时调用)
     *
     * @param bookid    文号
     * @param chapterid 章号
     * @param viewStype 阅读方式
     */
    @JavascriptInterface
    public final void ImmediatelyRead(String bookid, String chapterid, String SiteId, String viewStype) {
        // The throttle comes first, so a double tap never opens the network prompt twice. The same
        // throttle-then-network order is repeated in most methods below.
        if (isJustClick()) {
            return;
        }

        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.immediatelyRead(bookid, chapterid, SiteId, viewStype);
        }

    }

    /**
     * 在线阅读
     *
     * @param BackPageId 返回等级
     * @param chapterid  章号
     */
    @JavascriptInterface
    public final void OnlineRead(String BackPageId, String chapterid) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            // Only chapterid is forwarded; BackPageId does not reach ChargeCenter.
            manager.OnlineRead(chapterid);
        }

    }

    /**
     * 打开本卷
     *
     * @param BackPaylayer 返回等级
     * @param VolumeId     卷号
     */
    @JavascriptInterface
    public final void OpenVolume(String BackPaylayer, String VolumeId) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.openBookVolume(VolumeId);
        }
    }

    /**
     * 全本阅读
     *
     * @param BackPageId  返回等级
     * @param bookId      文号
     */
    @JavascriptInterface
    public final void WholeRead(String BackPageId, String bookId) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.WholeRead(bookId);
        }
    }

    /**
     * 卷阅读
     *
     * @param BackPageId  返回等级
     * @param VolumeId    卷号
     */
    @JavascriptInterface
    public final void VolumeRead(String BackPageId, String VolumeId) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.VolumeRead(VolumeId);
        }
    }

    /**
     * 收藏图书
     */
    @JavascriptInterface
    public final void CollectBook(String SiteId, String object) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            // The collect request goes out first, then the analytics event is recorded. Neither
            // happens when offline, and SiteId is not passed on.
            manager.CollectBook(object);
            UmengService.Tianjiawenzhang(ctx);
        }

    }

    /**
     * 快速充值
     */
    @JavascriptInterface
    public final void FastSubmitPomotion(int AllThreeMoney, int PromotionId, String MoneyNumber) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.FastSubmitPomotion(AllThreeMoney, PromotionId, MoneyNumber);
        }
    }

    /**
     * 优惠支付，MoneyNumber 中 '#' 之前的部分作为名称
     */
    @JavascriptInterface
    public final void SubmitPomotion(int AllThreeMoney, int PromotionId, String MoneyNumber) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            // The VIP reload flag is raised before charging, on every online path, whichever
            // branch builds the price.
            AppManager.getInstance().isNeedReloadVip = true;
            // Derivation of pnm: "Gold#30" has '#' at index 4, so pnm becomes "Gold". "#30" has
            // index 0, which fails index > 0, so the whole string is kept. A value without '#', or
            // an empty or null MoneyNumber, is used unchanged. In every branch the two ints become
            // decimal strings and onCharge gets null as its second argument.
            if (!StringUtil.isEmpty(MoneyNumber)) {
                int index = MoneyNumber.indexOf('#');
                if (index > 0) {
                    String str = MoneyNumber.substring(0, index);
                    NBSVipCardPrice data = new NBSVipCardPrice();
                    data.atid = Integer.toString(AllThreeMoney);
                    data.pmid = Integer.toString(PromotionId);
                    data.pnm = str;
                    chargevip.onCharge(data, null);
                } else {
                    NBSVipCardPrice data = new NBSVipCardPrice();
                    data.atid = Integer.toString(AllThreeMoney);
                    data.pmid = Integer.toString(PromotionId);
                    data.pnm = MoneyNumber;
                    chargevip.onCharge(data, null);
                }
            } else {
                NBSVipCardPrice data = new NBSVipCardPrice();
                data.atid = Integer.toString(AllThreeMoney);
                data.pmid = Integer.toString(PromotionId);
                data.pnm = MoneyNumber;
                chargevip.onCharge(data, null);
            }
        }
    }

    /**
     * 跳转页
     */
    @JavascriptInterface
    public final void SubmitTrade() {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.SubmitTrade();
        }


    }

    /**
     * 支付
     * @param payinfo
     */
    @JavascriptInterface
    public final void Pay(String payinfo) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            // The JSON string is parsed here and the resulting PayInfo object is handed to the
            // recharge flow.
            PayInfo rinfo = PayInfo.parseJson(payinfo);
            manager.jsCatchRecharge(rinfo);
        }
    }

    /**
     * 解除绑定
     * @param cardinfo
     */
    @JavascriptInterface
    public final void CloseBind(String cardinfo) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.closeBind(cardinfo);
        }
    }

    /**
     * 支付回调
     * @param orderId
     */
    @JavascriptInterface
    public final void PayResult(String orderId) {
        // Unlike most callbacks this one is not throttled, so a payment result arriving right
        // after a tap is not lost. It is skipped only for a null or empty order id.
        if (StringUtil.isEmpty(orderId)) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.fastPayNotify(orderId);
        }
    }

    /**
     * 关闭支付
     */
    @JavascriptInterface
    public final void PayClose() {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.payClose();
        }
    }

    /**
     * 用户信息修改后刷新
     */
    @JavascriptInterface
    public final void ChangedUserProfile() {
        // There is no click throttle here, so a profile change reported right after another bridge
        // call still refreshes the user info.
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.refreshUserInfo();
        }
    }

    /**
     * 进入充值
     */
    @JavascriptInterface
    public final void InputMoney() {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.inputMoney();
        }

    }

    /**
     * 退出登录
     */
    @JavascriptInterface
    public final void UserLoginOut() {
        // No network check: logging out is reported through the callback with a null result, even
        // offline.
        if (iCallback != null) {
            iCallback.onFinished(null);
        }
    }

    /**
     * 设置回调
     * @param iCallback
     */
    public void setCallBack(INBSApiCallback iCallback) {
        this.iCallback = iCallback;
    }

    /**
     * 进入用户登录
     */
    @JavascriptInterface
    public final void UserLogin() {
        // UserLogin, ChangePassword and ShowMessage skip both the throttle and the network check
        // and call ChargeCenter directly.
        manager.UserLogin();
    }

    /**
     * 进入修改密码
     */
    @JavascriptInterface
    public final void ChangePassword() {
        manager.ChangePassword();
    }

    /**
     * 显示消息
     */
    @JavascriptInterface
    public final void ShowMessage(String msg) {
        manager.ShowMessage(msg);
    }

    @JavascriptInterface
    public void OnAppPay(String orderId, String backUrl) {
    }

    @JavascriptInterface
    public void OpenUrl(String url) {
        Log.i("url", url);
    }

    /**
     * 签到页
     */
    @JavascriptInterface
    public final void UserSign() {
        if (isJustClick()) {
            return;
        }
        // Throttled but with no network check; ChargeCenter.UserSign is reached even while
        // offline.
        manager.UserSign();
    }


    /**
     * 全网搜索
     *
     * @param PagId
     * @param containName
     */
    @JavascriptInterface
    public final void NetSearch(String PagId, String containName) {
        if (isJustClick()) {
            return;
        }
        // Only containName is forwarded; PagId is not passed on.
        manager.wholeNetSearch(containName);
    }

    @JavascriptInterface
    public void successRun(int success) {
    }

    /**
     * 评论
     *
     * @param message 评论内容
     */
    @JavascriptInterface
    public final void PerfectComment(String message) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.perfectComment(message);
        }
    }

    @JavascriptInterface
    final public void Close() {
        if (isJustClick()) {
            return;
        }
        // Close is throttled only, so it works without a network.
        manager.Close();
    }

    /**
     * 签到完成通知
     */
    @JavascriptInterface
    public final void SignInNotify() {
        // No throttle, so a sign-in completion notice is never dropped because of a recent tap.
        manager.notifySignOk();//更新签到状态

    }

    /**
     * 每日分享：把书 id 分享给微信好友，发出后可领这本书的分享礼品
     */
    @JavascriptInterface
    public final void OnAppDailyShare(int id) {
        if (isJustClick()) {
            return;
        }
        // The numeric id becomes a string and is passed both as the id argument and inside the
        // NBSBookInfo, for the web-activity share page.
        NBSBookInfo info = new NBSBookInfo();
        info.id = String.valueOf(id);
        Share.onDescription(ctx, Share.SHAREPAGE_WEB_ACTIVITY_PAGE, info.id, info, null);
    }

    /**
     * 分享到微信（见 Share.onAppShare）：有 linkUrl 时分享网页，desc 为标题和描述，icon 为缩略图；
     * 没有时分享 imgUrl 的图片。type 为 1 时分享到朋友圈
     */
    @JavascriptInterface
    public final void OnAppShare(String icon, String desc, String imgUrl, String linkUrl, int type) {
        if (isJustClick()) {
            return;
        }
        // Throttled only; Share.onAppShare decides between link and image sharing from these
        // arguments.
        Share.onAppShare(ctx, icon, desc, imgUrl, linkUrl, type);
    }

    @JavascriptInterface
    public final void ShowDlg(String title, String content) {
        if (isJustClick()) {
            return;
        }
        manager.showDlg(title, content);
    }

    /**
     * 更新图书
     *
     * @param Bnum 图书编号
     */
    @JavascriptInterface
    public final void CheckBookVersion(String Bnum) {
        if (mViewCallback != null) {
            // Integer.parseInt throws NumberFormatException for text such as "12a" or for null.
            // This happens only when a view callback is set, because the parse sits inside the
            // null check.
            int num = Integer.parseInt(Bnum);
            mViewCallback.updateView(num, true);
        }
    }

    /**
     * 设置布局数据回调接口
     *
     * @param viewCallback 接口
     */
    public void setTitleChangetCallback(IOnlineViewerCallback viewCallback) {
        this.mViewCallback = viewCallback;
    }

    /**
     * 会员中心
     */
    @JavascriptInterface
    public final void VipInfo() {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.applyMember();
        }
    }

    @JavascriptInterface
    public final void BacthChapterDownload(String UUID, String extra) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            // Only the UUID is forwarded; extra is not passed on.
            manager.BatchChapterDownload(UUID);
        }
    }

    /**
     * 批量免费章节
     */
    @JavascriptInterface
    public final void BacthChapterFree(String aid, String cid) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            // Only cid is forwarded to ChargeCenter.
            manager.BacthChapterFree(cid);
        }

    }

    /**
     * Returns the login token to script, without throttling. The token from ApplicationInfo.nbsApi
     * is tried first. If that is absent or empty, the stored NBSLoginInfo from StorageService is
     * used. The result is null when offline (after the prompt) or when neither source yields a
     * token.
     */
    @JavascriptInterface
    final public String getTK() {
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            String str = null;
            if (ApplicationInfo.nbsApi != null) {
                str = ApplicationInfo.nbsApi.getToken();
            }
            if (StringUtil.isEmpty(str)) {
                if (StorageService.instance() != null) {
                    NBSLoginInfo loginInfo = StorageService.instance().loadNBSLoginInfo();
                    if (loginInfo != null) {
                        str = loginInfo.token;
                    }
                }
            }
            return str;
        }
        return null;
    }

    /**
     * 开启手机网络
     */
    @JavascriptInterface
    public final void OpenNet() {
        // No throttle or network check, since this is how the user reaches the network settings
        // while offline.
        manager.OpenNetSeting();
    }

    @JavascriptInterface
    public final void onFocus() {
        if (page != null) {
            page.onFocus();
        }
    }

    public final void setIHomeScreenPage(IHomeScreenPage page) {
        this.page = page;
    }

    public final void setWapListener(WapListener wapListener) {
        // The listener is kept by ChargeCenter, not by this bridge.
        manager.setWapListener(wapListener);
    }

    /**
     * 打开分享页面
     */
    @JavascriptInterface
    public void OpenShareScore() {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.goToOneShareScoreDetail();
        }
    }

    /**
     * 分享网站内容
     *
     * @param tagurl   tags
     * @param txturl   text
     */
    @JavascriptInterface
    public void ShareWebSiteContent(String tagurl, String txturl) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.goToOneShareDetail(tagurl, txturl);
        }
    }

    @JavascriptInterface
    public void OpenShareWebSite(String txturl) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            // The site URL goes in the first argument slot, where ShareWebSiteContent passes
            // tagurl, and the fixed "homeSite" string takes the second slot.
            manager.goToOneShareDetail(txturl, "homeSite");
        }
    }

    /**
     * 打开书城
     */
    @JavascriptInterface
    public void OpenBookCity() {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            // The same call serves both targets; false returns to the book city and true
            // (OpenBookShelf) to the shelf.
            manager.returnToHome(false);
        }
    }

    /**
     * 打开书架
     */
    @JavascriptInterface
    public void OpenBookShelf() {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            manager.returnToHome(true);
        }
    }

    /**
     * 打开充值页面
     *
     * @param cash 预设充值金额
     */
    @JavascriptInterface
    public void AppRecharge(int cash) {
        // Uses the combined throttle-and-network check, then opens the recharge screen preset to
        // cash with the fixed title and a trailing 0.
        if (canGoForward()) {
            RechargeActivity.open(ctx, cash, "用户充值", 0);
        }
    }

    /**
     * 首次购买
     */
    @JavascriptInterface
    public void FirstBuy(int flag) {
        if (isJustClick()) {
            return;
        }
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            // Online, this only marks the sign page for reloading; no request is made here.
            SignManager.getInstance().isNeedReloadSignPage = true;//需要重新获取签到页数据
        }
    }

    /**
     * 签到完成
     */
    @JavascriptInterface
    public void OnAppSign(int flag) {
        if (canGoForward()) {
            // Marks the user as signed in locally once the throttle and network check pass.
            SignManager.getInstance().setSignState(true);
        }
    }

    //500毫秒内的重复点击返回 true
    public static boolean isJustClick() {
        // Worked example: with clickTime 1000, a call at 1300 gives 300 < 500, so it returns true
        // and leaves clickTime unchanged. A call at 1600 gives 600, so it returns false and stores
        // 1600. Rejected taps never extend the window, so taps every 400 ms starting at 1000 pass
        // at 1000 and 1800.
        long time = System.currentTimeMillis();
        long timeD = time - clickTime;
        if (timeD < 500) {
            return true;
        }
        clickTime = time;
        return false;
    }

    //1000毫秒内的重复点击返回 true
    public static boolean isNextJustClick() {
        // This method writes the same static clickTime as isJustClick. A call that passed
        // isJustClick 700 ms ago therefore makes this return true.
        long time = System.currentTimeMillis();
        long timeD = time - clickTime;
        if (timeD < 1000) {
            return true;
        }
        clickTime = time;
        return false;
    }

    public static void setClickTime(long click) {
        // Lets callers move the shared window. Passing 0 lets the next check pass, and passing the
        // current time blocks the next 500 ms (1000 ms for isNextJustClick).
        clickTime = click;
    }

}
