/*
 * Application subclass that keeps the reader's shared state in static fields and starts the
 * services. On creation it registers the pay channels, creates the NBSApi, turns on crash logging
 * when a stored flag asks for it, and points the NBSConstant URLs at their HTTPS forms. An
 * Activity must then call startService, which works out density-based layout constants and starts
 * the storage, DRM and download services. stopService shuts these down and clears appContext. The
 * other static helpers read and write the shared setting and history through StorageService, open
 * books through TorsaZaLauncher and check login state through nbsApi.
 */
package com.torsaza.framework.os.android.model;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Proxy;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.sdk.android.httpdns.DegradationFilter;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.tool.ToolConstant;
import com.torsaza.framework.os.android.channel.ChannelInfo;
import com.torsaza.framework.os.android.model.nbs.DRMService;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.tool.DragHelperConstant;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.recharge.PayChannal;
import com.torsaza.framework.os.android.net.util.OpenFailedReason;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.activity.UserOSActivity;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.UserGuideTipHelper;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.TorsaZaLauncher;
import com.torsaza.framework.os.android.ui.page.ThemePage;
import com.torsaza.framework.os.android.ui.page.userpage.UserLogingRegisterManager;
import com.torsaza.framework.os.android.ui.uicontrols.DiskImgSoftRefMap;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.AssetFileDescriptorContext;
import com.torsaza.framework.os.android.util.CrashHandler;
import com.torsaza.framework.os.android.util.IntentActionUtil;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationInfo extends Application {

    public static Object lock1 = new Object();
    public static Object lock2 = new Object();

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static ViewerSetting setting = new ViewerSetting();
    public static boolean exitToDesktop = false;
    public static ReadHistory history; // 本地阅读历史
    public static ReadHistory cloudHistory; // 云端阅读历史
    public static IDocument doc = null;

    public static UserGuideTipHelper tips = null;

    public static volatile Activity torsazaApp;

    public static ListDataModel listModel;
    public static long exitTime = -1;
    public static Context appContext;
    private static final String HTTP_TAPI2 = "tapi2.app.example";
    public static final String HTTP_API2 = "api2.app.example";
    public static final String HTTP_BOOK2 = "book2.app.example";
    private static final String HTTP_CITY = "city.app.example";
    public static final String HTTP_UPDATWE_XML = "www.app.example";
    public static NBSApi nbsApi;
    /**
     * Starting value only: startService replaces it with whatever AndroidHardware.getVersion
     * returns for the running context.
     */
    public static String version = "75400";
    public static String channelID = "";
    public static String versionName = "7.54";
    public static boolean tempOnlineState = false;
    public static boolean loadingBookstore = false;
    public static boolean loadingUserPage = false;

    /**
     * Both ids start at -1, which is the same value getBookVct and openReader use for "no book".
     */
    public static int inReadBookId = -1;
    public static long readBookId = -1;
    public static boolean EndPageFlag = false;

    public static Handler mprogressHandler;
    public static Handler batchChapterHandler;

    public static ChannelInfo channel;
    public static final boolean DEBUG_MODE = false;
    public static AllBookShelfRefactor nbookShelfPage;

    public static OpenFailedReason openFailedReason;

    public static void setHandler(Handler handler) {
        mprogressHandler = handler;
    }

    public static void setBatchHandler(Handler handler) {
        batchChapterHandler = handler;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex is native from API 21 on, so nothing needs installing here.
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process on creation, before any Activity exists, so nothing in initApp may
        // depend on an Activity or on appContext.
        initApp();
    }

    /* 初始化Application */
    private void initApp() {

        //充值渠道配置
        payChannelConfig();

        // Creates the API only if none exists; startService and isLogined make the same check, so
        // a single NBSApi is shared by whichever of them runs first.
        if (nbsApi == null) {
            nbsApi = new NBSApi();
        }

        initLogConfig();
        setHttpsDNSConfiguration(getApplicationContext());

    }

    private void initLogConfig() {
        // The stored value defaults to "0" when nothing has been saved, and "0" means crash
        // logging stays off; any other string installs the CrashHandler and uploads earlier logs
        // at once.
        String logConfig = SharedPreferenceUtils.getSP(this, "com.torsaza.framework", "logConfig", "0");
        if (TextUtils.equals("0", logConfig)) {
        } else {
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(this);
            CrashHandler.sendLogToServer(this);
        }
    }

    public static HttpDnsService mHttpDnsService;
    public static String mProxyHost;

    private static void setHttpsDNSConfiguration(Context context){
        // Marks DNS lookup through the service as unavailable, then switches every base URL to
        // HTTPS, so later requests use the HTTPS constants.
        AppManager.getInstance().isDnsAvailable = false;
        setHttpVisitSwitch(context);
    }

    private static void initHTTPDNSService(Context ctx){
        // Builds the lookup service but does not touch AppManager.isDnsAvailable, which
        // setHttpsDNSConfiguration sets to false.
        mHttpDnsService = HttpDns.getService(ctx, "YOUR_HTTPDNS_ACCOUNT_ID");

        DegradationFilter filter = new DegradationFilter() {
            @Override
            public boolean shouldDegradeHttpDNS(String hostName) {
                // The filter returns true for every host while a proxy is set, so resolution falls
                // back to system DNS through the proxy; it checks again on each lookup, and each
                // check also updates mProxyHost.
                return detectIfProxyExist(ctx);
            }
        };
        mHttpDnsService.setDegradationFilter(filter);

        ArrayList<String> hostArray = new ArrayList<>(Arrays.asList(HTTP_API2,
                HTTP_UPDATWE_XML,
                HTTP_TAPI2));

        // These three hosts are resolved ahead of time, so the first requests to them do not wait
        // on a lookup.
        mHttpDnsService.setPreResolveHosts(hostArray);

        // 设置缓存可用，减少对用户DNS的依赖
        mHttpDnsService.setExpiredIPEnabled(true);
    }

    private static void setHttpVisitSwitch(Context ctx) {
        // Three static URL constants are overwritten in place; any code that read the old values
        // before this call keeps its own copy.
        AppManager.getInstance().isHttpsAvailable = true;
        NBSConstant.URL_WEBSITE = NBSConstant.URL_WEBSITE_HTTPS;
        NBSConstant.URL_WEBSITE_V3 = NBSConstant.URL_WEBSITE_V3_HTTPS;
        NBSConstant.URL_BOOK_STORE = NBSConstant.URL_BOOK_STORE_HTTPS;
    }

    public static boolean detectIfProxyExist(Context ctx) {

        String proxyAddress;
        int proxyPort;

        //Android版本4.0以上
        boolean IS_ICS = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);

        if (IS_ICS) {
            proxyAddress = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            // A missing port property becomes -1, which counts as "no proxy". A port string that
            // is not a number makes Integer.parseInt throw.
            proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
        } else {
            // On platform versions before API 14 the deprecated android.net.Proxy getters are read
            // instead of system properties.
            proxyAddress = Proxy.getHost(ctx);
            proxyPort = Proxy.getPort(ctx);
        }
        // The host is stored even when there is no proxy, so mProxyHost may be null afterwards.
        mProxyHost = proxyAddress;
        // Both parts are needed: a host with port 8080 gives true, while a host with no port
        // property gives false.
        return (proxyAddress != null) && (proxyPort != -1);
    }

    //充值渠道配置
    private void payChannelConfig() {
        AppManager appManager = AppManager.getInstance();
        // Eight channels are added in the order 9, 10, 11, 15, 17, 16, 18, 19; the ids are passed
        // to PayChannal unchanged.
        PayChannal wxPayChannel = new PayChannal(9);
        appManager.addChannel(wxPayChannel);
        PayChannal alipayChannel = new PayChannal(10);
        appManager.addChannel(alipayChannel);
        PayChannal alipayCentralChannel = new PayChannal(11);
        appManager.addChannel(alipayCentralChannel);
        PayChannal yeePayChannel = new PayChannal(15);
        appManager.addChannel(yeePayChannel);
        PayChannal ydPayChannel = new PayChannal(17);
        appManager.addChannel(ydPayChannel);
        PayChannal ltPayChannel = new PayChannal(16);
        appManager.addChannel(ltPayChannel);
        PayChannal dxPayChannel = new PayChannal(18);
        appManager.addChannel(dxPayChannel);
        PayChannal mzPayChannel = new PayChannal(19);
        appManager.addChannel(mzPayChannel);
    }

    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            // True only for the main process: the pid must be this one and the process name must
            // equal the package name, so helper processes started under ":suffix" names get false.
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static void setBrightness() {
        try {
            Theme curTheme;

            //取得系统当前的亮度
            int currentLight = Settings.System.getInt(appContext.getContentResolver(),
                    "screen_brightness");


            //首先保存阅读界面的所有Activity亮度
            for (Activity activity : ActivityStack.getInstance().mActivities) {
                // The system brightness is pushed into every Activity tracked by ActivityStack, so
                // all open screens match it.
                AndroidHardware.setBrightness(activity, currentLight);
            }


            //其次更新桌面的setting亮度


            curTheme = setting.txtDayTimeTheme;
            // Switches to the day theme but keeps the padding from the current txtTheme. Setting
            // readingFontMode to 0 also makes getDayOrNeightMode return false.
            curTheme.padding = setting.txtTheme.padding;
            setting.globSetting.readingFontMode = 0;
            ThemePage.CUR_SEL_ID = curTheme.id;

            if (curTheme != null && setting != null) {

                // A screenLight of 0 or less leaves the global brightness as it was, so only
                // themes with their own positive value override it.
                if (curTheme.screenLight > 0) {
                    setting.globSetting.screenLight = curTheme.screenLight;
                }
                // A clone of the day theme is applied, not the shared txtDayTimeTheme object
                // itself, and the result is saved at once, so it survives a restart.
                setting.applyTheme((Theme) curTheme.clone(), false);

                // 保存设置
                StorageService.instance().saveSetting(setting);
            }


        } catch (Settings.SettingNotFoundException e) {

            e.printStackTrace();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public static boolean getDayOrNeightMode() {
        // True only when readingFontMode is exactly 1; 0 and any other value give false.
        if (setting.globSetting.readingFontMode == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The context must be an Activity, because it is cast for the density, display metrics and
     * screen-timeout calls; passing an Application context throws ClassCastException.
     */
    public static void startService(Context context) {

        version = AndroidHardware.getVersion(context);
        AndroidExceptionHandler.startService(context);

        if (nbsApi == null) {
            nbsApi = new NBSApi();
        }
        if (tips == null) {
            tips = new UserGuideTipHelper();
        }

        if (setting != null) {
            float dis = AndroidHardware.getDensity((Activity) context);

            setting.initTxtTheme(dis);

            // Font limits scale with density and are rounded. With dis = 1.5, MAX becomes
            // (int)(60.5) = 60 and MIN becomes (int)(15.5) = 15, and MAX is then capped at
            // THE_MAX_FONT_SIZE.
            ViewerSetting.Constant.MAX_FONT_SIZE = (int) (40f * dis + 0.5f);
            ViewerSetting.Constant.MIN_FONT_SIZE = (int) (10f * dis + 0.5f);
            if (ViewerSetting.Constant.MAX_FONT_SIZE > ViewerSetting.Constant.THE_MAX_FONT_SIZE) {
                ViewerSetting.Constant.MAX_FONT_SIZE = ViewerSetting.Constant.THE_MAX_FONT_SIZE;
            }
            // The same rounding applies here: dis = 1.5 gives a touch slop of 24 and a move
            // tolerance of (int)(6.5) = 6.
            ToolConstant.TOUCH_SLOP = (int) (16f * dis + 0.5f);

            DisplayMetrics metrics = AndroidHardware
                    .getDisplayMetrics((Activity) context);
            ToolConstant.DENSITY = metrics.density;

            DragHelperConstant.MoveTolerance = (int) (4f * dis + 0.5f);

            // Tablets get fixed shadow widths of 4 and 8. Phones scale with density, so dis = 1.5
            // gives (int)(5.0) = 5 and (int)(11.0) = 11.
            if (AndroidHardware.isTabletDevice(context)) {
                DragHelperConstant.ShadowWidthLight = 4;
                DragHelperConstant.ShadowWidthBold = 8;
            } else {
                DragHelperConstant.ShadowWidthLight = (int) (3f * dis + 0.5f);
                DragHelperConstant.ShadowWidthBold = (int) (7f * dis + 0.5f);
            }
        }

        // StorageService is started here before CACHE_PATH is read from StorageService.getCacheDir
        // below.
        DRMService.startService(context);
        StorageService.startService(context);
        DownloadService.startService(context);
        UserProfileManageService.startService();
        TextEncoding.init(context.getResources().getConfiguration().locale);
        ApplicationInfo.appContext = context.getApplicationContext();
        // CACHE_PATH is rebuilt from scratch on each call, so calling this again does not stack up
        // slashes. If the storage directory is missing, a private "Cache" directory from the
        // context is used instead.
        FileSystem.CACHE_PATH = StorageService.getCacheDir();
        if (!FileSystem.dirIsExist(FileSystem.CACHE_PATH)) {
            FileSystem.CACHE_PATH = context.getDir("Cache", Context.MODE_PRIVATE).getAbsolutePath();
        }

        // CACHE_PATH always ends in "/" after this line, whichever directory was picked.
        FileSystem.CACHE_PATH += "/";

        // 获取是否短信计费
        ThridPartyStaticManger.getSmsFlag(context);

        ThridPartyStaticManger.getHeReaderConfigInfoByNet();

        AppManager appManager = AppManager.getInstance();
        appManager.getSmsYd(context);
        AndroidHardware.getScreenOffTimeOut((Activity) context);
    }

    public static void stopService() {
        // Shuts down roughly in reverse order of startService. Clearing appContext means
        // getAppPackageName and setBrightness cannot work until startService runs again.
        AssetFileDescriptorContext.MemoryFileLruCache.clearCache();

        DownloadService.stopService();
        StorageService.stopService();
        DRMService.stopService();
        DiskImgSoftRefMap.getInstance().free();
        AndroidExceptionHandler.stopService();
        nbookShelfPage = null;
        appContext = null;
        UserProfileManageService.stopService();
    }

    public static void initActivityEnv(Activity activity, int animatonId) {

        if (setting != null) {
            // The stored orientation is applied only to TorsaZaApp activities. The fullscreen
            // flag is cleared only when the system caption bar is enabled.
            if (activity instanceof TorsaZaApp) {
                AndroidHardware.setActivityOrientation(activity,
                        setting.globSetting.screenMode);
            }
            if (setting.globSetting.showSysCaptionBar) {
                activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        // An id of 0 leaves the window's default animation in place.
        if (animatonId != 0) {
            activity.getWindow().setWindowAnimations(animatonId);
        }

    }

    public static void loadConfig(Context context) {
        // startService is used as a getter: it returns the storage instance, or null, in which
        // case the setting is left unchanged. Values are loaded into the existing setting object,
        // not into a new one.
        StorageService sto = StorageService.startService(context);
        if (sto != null) {
            sto.loadSetting(setting);
        }
    }

    public static void loadHistory(Context context) {
        StorageService sto = StorageService.startService(context);
        if (sto != null) {
            history = sto.loadReadHistory();

        }
    }

    public static void loadCloud(Context context, String userName) {
        StorageService sto = StorageService.startService(context);
        if (sto != null) {
            // Cloud history is loaded per user, so it must be reloaded when userName changes.
            cloudHistory = sto.loadCloudReadHistory(userName);

        }
    }

    public static void saveSetting() {
        if (setting != null && StorageService.instance() != null) {
            StorageService.instance().saveSetting(setting);
        }
    }

    public static void syncSetting(KJViewer viewer) {
        if (viewer != null) {

            // These are assignments, not copies: after this call the static fields and the viewer
            // point at the same objects, so a later change through either one is visible through
            // both.
            history = viewer.readHis;
            setting = viewer.setting;

        }
    }

    public static void clearDB() {
        StorageService storage = StorageService.instance();
        if (storage != null) {
            storage.clearDB();
            // History is read back from storage right after clearing, so the static field does not
            // keep entries from before the clear.
            history = storage.loadReadHistory();

        }
    }

    /**
     * Blocks the calling thread for at least three seconds, so it must not run on the UI thread.
     */
    public static void restore(Context context) throws Exception {

        //还原前先把当前所有的设置先保存
        saveSetting();

        Thread.sleep(2000);
        StorageService.restore(context);
        StorageService.instance().clearCloudTable();
        SyncUtil.getInstance().setSyncReady();
        // Storage is stopped and started again before reloading, so setting and history are read
        // after the restore, not from the state before it; reloadSetting fills the existing
        // setting object.
        StorageService.stopService();
        Thread.sleep(1000);
        StorageService.startService(context);
        StorageService sto = StorageService.instance();
        if (sto != null) {
            sto.reloadSetting(setting);
            history = sto.loadReadHistory();

        }
    }

    public static boolean openReader(Activity context, String bookPath) {
        // Always returns true and ignores the result of the three-argument call, including the
        // false it returns for an empty path.
        openReader(context, bookPath, false);
        return true;
    }

    /**
     * 打开阅读器
     */
    public static boolean openReader(Activity context, String bookPath, boolean blocked) {
        // An empty path is the only case that returns false; the launch itself gives no result
        // back.
        if (StringUtil.isEmpty(bookPath)) {
            return false;
        }


        KJFileUrl fileUrl = KJFileUrl.parse(bookPath);
        String szExeName = FileInfo.getFileExeName(fileUrl.filePath);

        BookUrl historyBookUrl = null;
        //查找读取历史记录中的书籍
        if ("KOT".equalsIgnoreCase(szExeName)) {
            if (null != cloudHistory) {

                historyBookUrl = cloudHistory
                        .find(new BookUrl(bookPath));
                // The saved history URL replaces the given path only when the path names no inner
                // file; a path to a file inside an archive is kept so that exact entry opens.
                if (historyBookUrl != null
                        && fileUrl != null
                        && StringUtil.isEmpty(fileUrl.innerFilePath)) {
                    bookPath = historyBookUrl.url;
                }
            }
        } else {
            if (null != history) {
                historyBookUrl = history
                        .find(new BookUrl(bookPath));
                if (historyBookUrl != null
                        && fileUrl != null
                        && StringUtil.isEmpty(fileUrl.innerFilePath)) {
                    bookPath = historyBookUrl.url;
                }
            }

        }

        // The history entry's netBookId is passed when one was found, otherwise -1; 102 is passed
        // through to the launcher as is.
        TorsaZaLauncher.launch(context, bookPath, historyBookUrl != null ? historyBookUrl.netBookId : -1L, 102);

        return true;
    }

    /**
     * Returns the whole response body as bytes, or null if the URL is malformed or reading fails.
     */
    private static byte[] downloadSofewareUpdateInfo(String downloadUrl) {

        byte[] buffer = null;
        try {

            URL url = new URL(downloadUrl);
            try (InputStream inStream = url.openStream()) {

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            byte[] b = new byte[1024];
            int size = inStream.read(b);
            // read returns -1 only at end of stream, so the loop copies chunks of up to 1024 bytes
            // until the stream is used up.
            while (size >= 0) {
                outStream.write(b, 0, size);
                size = inStream.read(b);
            }

            buffer = outStream.toByteArray();

            outStream.close();

            inStream.close();
            }

        } catch (Error e) {

        } catch (Exception e) {

            e.printStackTrace();
        }
        return buffer;

    }

    public static boolean logined(Context ctx) {
        // Passes null as start, which goes to doAutoLogin when an auto-login is started.
        return isLogined(ctx, null);
    }

    /**
     * 获取登录状态(即点击立即登录时的登录状态)
     */
    public static boolean isLogined(Context ctx, String start) {

        boolean flag = false;

        // Returns true only when the network is up and nbsApi already reports a login. Starting an
        // auto-login still returns false, because the result shows the state at the time of the
        // call.
        if (AndroidHardware.networkIsAvailable(ctx)) {
            if (nbsApi == null) {
                nbsApi = new NBSApi();

            }
            flag = false;
            if (nbsApi.isLogin()) {
                flag = true;
                Log.e("login", "nbsApi.isLogin() return :" + nbsApi.isLogin());
            } else {
                // A new auto-login starts only if none is already in progress, so repeated checks
                // do not pile up login requests.
                if (!nbsApi.loginIsCalling()) {
                    Log.e("autoLogin", ctx.toString());
                    new UserLogingRegisterManager(ctx).doAutoLogin(start);
                }

                //写入推荐书籍缓存
                SharedPreferenceUtils.inputSP(ctx, "recommendBook", "bookIds", "1019149," + "1253527," + "1205257");


            }
        } else {

            flag = false;

        }

        return flag;
    }

    public static void youNeedToOpenApnSetting(final Context ctx) {
        // The context is cast to Activity for the dialog. The first listener dismisses the dialog
        // and opens the APN settings; the second only dismisses it.
        UIFactory.showConfirmDlg((Activity) ctx, 0, R.string.need_to_open_2g_net,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        ctx.startActivity(IntentActionUtil.getApnSetting());
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    public static void youNeedToOpenNet(final Context ctx) {

        // Works like youNeedToOpenApnSetting, except the confirm button opens the general network
        // settings.
        UIFactory.showConfirmDlg((Activity) ctx, 0, R.string.need_to_open_net,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        ctx.startActivity(IntentActionUtil.getNetSetting());
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

    }

    public static String getAppPackageName() {
        // Needs appContext, so it only works between startService and stopService.
        return appContext.getPackageName();
    }

    public static void setFlash(boolean temp, boolean bookshelf, Context ctx) {
        // When the shelf should be hidden and no helper exists yet, there is nothing to hide, so
        // the call returns without creating one.
        if (!bookshelf && tips == null) {
            return;
        }
        if (tips == null) {
            tips = new UserGuideTipHelper();
        }
        if (nbookShelfPage != null) {
            // With a bookshelf page present, showing is turned off whenever temp is true. For
            // example, bookshelf true with temp true gives false; bookshelf false stays false.
            if (bookshelf) {
                bookshelf = !temp;
            }
        }

        tips.setCloudShelfVisible(bookshelf, ctx);
    }

    public static void pngBaidu(final Context ctx) {
        // Uses a 15-second timeout. Success and failure both open UserOSActivity, so the request
        // only delays opening it and the response itself is ignored.
        HttpUtils http = new HttpUtils(15000);
        http.send(HttpMethod.POST, "http://m.baidu.com", new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                UserOSActivity.open(ctx);
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                UserOSActivity.open(ctx);
            }

        });
    }

    public static NBSBookVolumeSet loadVolums(String userName, String bookId, int vct, int type) {

        // Calls StorageService.instance() directly, so storage must already be started.
        return StorageService.instance().findBookVolums(userName, bookId, vct, type);
    }

    public static int getBookVct(long bookId) {

        // The mark is found by the current nbsApi user and the book id. Returns the stored vct as
        // an int, or -1 when there is no mark or its vct is empty. A vct that is not a number
        // makes parseInt throw.
        BookNetMark mark = StorageService.instance().getBookNetMark(nbsApi.getUserName(), bookId);
        if (mark != null && !StringUtil.isEmpty(mark.vct)) {
            return Integer.parseInt(mark.vct);
        }

        return -1;
    }

}
