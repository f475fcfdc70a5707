package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.page.userpage.UserLogingRegisterManager;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.Arrays;

/**
 * 首页中的书城(第 0 页)和用户中心(第 1 页), 各是一个 WapView. 页面在第一次显示时才加载;
 * 点击页面中的链接在新的书城界面中打开.
 */
public class BookStorePage {
    public static final int PAGE_STORE = 0;
    public static final int PAGE_USER = 1;
    private static final int PAGE_COUNT = 2;

    /** 第 i 页还没有加载成功, 下次显示时要加载 */
    public static boolean[] wapViewIsEmpty = new boolean[4];
    /** 第 i 页上次加载出错 */
    public static boolean[] wapErrorIsShow = new boolean[4];

    static {
        Arrays.fill(wapViewIsEmpty, true);
    }

    /** 当前显示的页 */
    public int curSelIndex = PAGE_STORE;

    private final Activity activity;
    private final NBSApiCallback userCallback;
    private final WapView[] wapPages = new WapView[PAGE_COUNT];

    /**
     * @param userCallback 点击用户中心的用户信息栏时调用
     */
    public BookStorePage(Activity activity, NBSApiCallback userCallback) {
        this.activity = activity;
        this.userCallback = userCallback;
    }

    /**
     * 第 index 页的视图. 没有加载过的页在这里开始加载.
     */
    public View getWapPage(int index) {
        WapView wap = getOrCreate(index);
        if (wapViewIsEmpty[index]) {
            load(index);
        }
        return wap;
    }

    private WapView getOrCreate(final int index) {
        if (wapPages[index] != null) {
            return wapPages[index];
        }
        final WapView wap = new WapView(activity, index == PAGE_USER);
        wap.enableTitle(false);
        JSCatch jsCatch = new JSCatch(activity);
        // 网页要求重试时重新加载这一页
        jsCatch.setIHomeScreenPage(new IHomeScreenPage() {
            @Override
            public void onFocus() {
                load(index);
            }

            @Override
            public void showMenu() {
            }
        });
        // 网页中的退出登录(JSCatch.UserLoginOut)
        jsCatch.setCallBack(new NBSApiCallback() {
            @Override
            public void onFinished(Object o) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logout();
                    }
                });
            }
        });
        wap.getWebView().addJavascriptInterface(jsCatch, "tkr");
        wap.setUserAgent("com.torsaza.framework");
        wap.setOpenMode(WapView.OPEN_MODE_CUSTOM, new WapView.UrlLoadingCallback() {
            @Override
            public void shouldOverrideUrlLoading(WebView view, String url) {
                OnlineBookStoreActivity.open(activity, url, null, null, R.string.recent_page_book_store);
            }

            @Override
            public void onPageStarted(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!wapErrorIsShow[index]) {
                    wapViewIsEmpty[index] = false;
                }
                setLoading(index, false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                wapErrorIsShow[index] = true;
                wapViewIsEmpty[index] = true;
                setLoading(index, false);
            }
        });
        if (index == PAGE_USER) {
            View userBar = wap.findViewById(R.id.rlyt_user);
            if (userBar != null) {
                userBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userCallback != null) {
                            userCallback.onFinished(AppManager.getInstance().getUserInfo());
                        }
                    }
                });
            }
        }
        wapPages[index] = wap;
        return wap;
    }

    /** 服务器结束账号登录后, 像启动时一样回到设备登录 */
    private void logout() {
        ApplicationInfo.nbsApi.userLogout(activity, new NBSApiCallback() {
            @Override
            public void onFinished(Object o) {
                ApplicationInfo.nbsApi.getLoginUserInfo().logout();
                new UserLogingRegisterManager(activity).doAutoLogin(null);
            }

            @Override
            public void onFailed(NBSError err) {
                showErr(activity, err);
            }
        }, new WaitDialog(activity, true));
    }

    private String getUrl(int index) {
        if (ApplicationInfo.nbsApi == null || !ApplicationInfo.nbsApi.isLogin()) {
            return null;
        }
        return index == PAGE_USER ? ApplicationInfo.nbsApi.getUserUrl(activity)
                : ApplicationInfo.nbsApi.getHomeUrl(activity);
    }

    private static void setLoading(int index, boolean loading) {
        if (index == PAGE_USER) {
            ApplicationInfo.loadingUserPage = loading;
        } else {
            ApplicationInfo.loadingBookstore = loading;
        }
    }

    // 加载第 index 页; 未登录或没有网络时不加载, 下次显示时再试
    private void load(int index) {
        WapView wap = getOrCreate(index);
        String url = getUrl(index);
        if (StringUtil.isEmpty(url) || !AndroidHardware.networkIsAvailable(activity)) {
            wapViewIsEmpty[index] = true;
            return;
        }
        wapErrorIsShow[index] = false;
        setLoading(index, true);
        wap.setHome(url, null, null);
        wap.openWAP(url, null, null);
    }

    /** 登录后加载两页 */
    public void loadWapPage() {
        for (int i = 0; i < PAGE_COUNT; i++) {
            load(i);
        }
    }

    /** 加载书城首页(正在加载时不重复) */
    public void loadmianStore() {
        if (!ApplicationInfo.loadingBookstore) {
            load(PAGE_STORE);
        }
    }

    /**
     * 切换到第 index 页. 没加载过或上次出错的页重新加载.
     */
    public void pressOnClick(int index) {
        if (index < 0 || index >= PAGE_COUNT) {
            return;
        }
        curSelIndex = index;
        getOrCreate(index);
        if (wapViewIsEmpty[index] || wapErrorIsShow[index]) {
            load(index);
        }
    }

    /** 重新加载当前页 */
    public void refresh() {
        load(curSelIndex);
    }

    /**
     * 账户变化(充值, 会员, 修改资料)后刷新. all 为 true 时两页都刷新, 否则只刷新用户中心.
     */
    public void refresh(boolean all) {
        if (all) {
            loadWapPage();
        } else if (wapPages[PAGE_USER] != null) {
            load(PAGE_USER);
        } else {
            wapViewIsEmpty[PAGE_USER] = true;
        }
    }
}
