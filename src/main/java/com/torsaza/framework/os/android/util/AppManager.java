/*
 * Holds app-wide state in one eagerly created instance whose public fields any caller reads and
 * writes directly, so screens coordinate through flags such as the reload markers rather than
 * through calls. The current user's profile is not stored here but fetched from
 * UserProfileManageService on each getUserInfo call. Pay channels accumulate through addChannel,
 * and getSmsYd refreshes isSmsYd from the device's SIM state.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.recharge.PayChannal;
import com.torsaza.framework.os.android.net.util.SignInInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用的全局状态：当前页、各种重新加载标记、网络开关、支付渠道、云书架等
 */
public class AppManager {

    /**
     * Public and non-final, so it can be replaced; getInstance returns whatever this field holds
     * at call time.
     */
    public static AppManager instance = new AppManager();

    /** 主界面当前页 */
    public int currentPage;
    /** 是否从搜索网页返回 */
    public boolean isFromSearchWapActivity;
    /** 是否需要重新加载用户信息 */
    public boolean isNeedReloadUserInfo;
    /** 是否需要重新加载用户账户 */
    public boolean isNeedReloadUserAcount;
    /** 是否需要重新加载会员信息 */
    public boolean isNeedReloadVip;
    /** 用户信息是否有变化 */
    public boolean isUserInfoChange;
    /** 是否需要关闭阅读界面 */
    public boolean isNeedFinishBookView;
    /** 是否老用户（设备注册时标识加后缀） */
    public boolean isOldUser;
    /** 阅读界面的广告是否已显示过 */
    public boolean isValidate;
    /** HTTPDNS 是否可用 */
    public boolean isDnsAvailable;
    /** 是否使用 HTTPS */
    public boolean isHttpsAvailable;
    /** 是否可以用移动短信计费（SIM 卡为中国移动） */
    public boolean isSmsYd;
    /** 调用方传来的用户 id */
    public String sdkUserId;
    /** 缓存的广告图片 */
    public Bitmap advertBitmap;

    private boolean quitToSplash;
    /** 阅读器是否为仿真翻页模式 */
    private boolean paperMode;
    private SignInInfo signInfo;
    private List<BookNetMark> cloudBookList;
    /**
     * Only ever appended to; addChannel drops null, so the list holds no null entries.
     */
    private final List<PayChannal> payChannels = new ArrayList<PayChannal>();

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * 当前登录用户的资料，没有时为 null
     */
    public NBSUserInfo getUserInfo() {
        UserProfileManageService service = UserProfileManageService.currentUserProfile();
        // Null either when there is no current profile service or when the service itself returns
        // null.
        return (service == null) ? null : service.getCurrentProfile();
    }

    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    public boolean isQuitToSplash() {
        return quitToSplash;
    }

    public void setQuitToSplash(boolean quitToSplash) {
        this.quitToSplash = quitToSplash;
    }

    public void setSdkUserId(String sdkUserId) {
        this.sdkUserId = sdkUserId;
    }

    public void setPaperMode(boolean paperMode) {
        this.paperMode = paperMode;
    }

    public void setSignInfo(SignInInfo signInfo) {
        this.signInfo = signInfo;
    }

    public List<BookNetMark> getCloudBookList() {
        return cloudBookList;
    }

    public void setCloudBookList(List<BookNetMark> list) {
        this.cloudBookList = list;
    }

    /**
     * 加入一个可用的充值渠道
     */
    public void addChannel(PayChannal channel) {
        if (channel != null) {
            payChannels.add(channel);
        }
    }

    /**
     * 根据 SIM 卡运营商判断能否用移动短信计费（46000、46002、46004、46007、46008 为中国移动）
     */
    public void getSmsYd(Context context) {
        // Starts false so every failure path leaves isSmsYd false: an absent service, a SIM not in
        // the READY state, or an exception.
        boolean yd = false;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String op = tm.getSimOperator();
                // Calling equals on the constant keeps a null operator string from throwing; null
                // simply matches none of the listed codes.
                yd = "46000".equals(op) || "46002".equals(op) || "46004".equals(op)
                        || "46007".equals(op) || "46008".equals(op);
            }
        } catch (Exception e) {
            yd = false;
        }
        // Written once at the end, so each call overwrites the previous result.
        isSmsYd = yd;
    }
}
