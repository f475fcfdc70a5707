/*
 * Base class for the ad managers, holding static state they all share: app settings from initApp,
 * a device identifier, and four lists of downloaded ads sorted by ad type. init fetches this
 * package's ads with a GET and decrypts the body with EncryptionAES. It then fills the lists and
 * reports success or failure to the OnSpreadListener through a Handler on the thread that built
 * the manager. Subclasses choose ads with produceAd, open them with enterAd or downloadApp, and
 * send encrypted display and click reports with report. initApp must run before any manager
 * requests ads, because the request URL and the reports use its package name.
 */
package zsjh.advertising.system.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import zsjh.advertising.system.AppConstant;
import zsjh.advertising.system.activity.WebAdActivity;
import zsjh.advertising.system.model.AdInfoBean;
import zsjh.advertising.system.utils.DownloadUtils;
import zsjh.advertising.system.utils.EncryptionAES;
import zsjh.advertising.system.utils.NetUtils;

/**
 * 广告管理类
 */
public abstract class AdManager {
    private final String TAG = "AdManager";

    protected static int appIcon;
    protected static String packageName;
    /**
     * Sent with every report; the constructor fills it, and each new manager overwrites it.
     */
    protected static String IMEI;

    private static NetUtils netUtils;

    protected static Context mContext;

    protected static String GDT_APP_ID;
    protected static String GDT_NATIVE_AD_ID;

    /**
     * Static, so every manager reads the lists that the latest successful init filled, whichever
     * manager started it.
     */
    protected static List<AdInfoBean> mSpreadAdList = new ArrayList<>();
    protected static List<AdInfoBean> mBannerAdList = new ArrayList<>();
    protected static List<AdInfoBean> mFeedAdList = new ArrayList<>();
    protected static List<AdInfoBean> mBookCoverAdList = new ArrayList<>();

    /**
     * A value of 1 selects GDT native ads in the subclasses; any other value uses the downloaded
     * lists.
     */
    protected static int mAdChannels = 0;

    /**
     * Static and shared, so setting it on any manager replaces it for all of them.
     */
    protected static OnSpreadListener mSpreadListener;

    /**
     * Built without a looper argument, this Handler runs on the thread that created the manager
     * and moves OkHttp's background callbacks there. A what of 1 means success and 2 means
     * failure, and messages are dropped when no listener is set.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (mSpreadListener == null) {
                return;
            }
            if (message.what == 1) {
                mSpreadListener.onRequestSuccess();
            }
            if (message.what == 2) {
                mSpreadListener.onRequestFail();
            }
        }
    };

    @SuppressLint("MissingPermission")
    protected AdManager(Context context) {
        // Assigns a static field, so each new manager overwrites the context that all of them
        // share.
        this.mContext = context.getApplicationContext();
        netUtils = NetUtils.getInstance();
        if (Build.VERSION.SDK_INT >= 23) {
            // From API 29, or when READ_PHONE_STATE is not granted, ANDROID_ID is used instead of
            // the telephony device id.
            if (Build.VERSION.SDK_INT >= 29 || mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                IMEI = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                IMEI = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
        } else {
            IMEI = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
    }

    /**
     * 应用启动时设置：展示广告的应用（包名、图标）、广告渠道（1 为广点通）和广点通参数
     */
    public static void initApp(Context context, int icon, int adChannels, String gdtAppId, String gdtNativeAdId) {
        packageName = context.getPackageName();
        appIcon = icon;
        mAdChannels = adChannels;
        GDT_APP_ID = gdtAppId;
        GDT_NATIVE_AD_ID = gdtNativeAdId;
    }

    public void setSpreadListener(OnSpreadListener spreadListener) {
        mSpreadListener = spreadListener;
    }

    /**
     * 初始化广告
     */
    protected void init() {
        // packageName comes from initApp, so only this package's ads are requested.
        String url=AppConstant.REQUEST_AD_URL+"?packageName="+packageName;
        netUtils.doGet(url, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (mSpreadListener != null) {
                    handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    // The body is expected to be AES-encrypted JSON; a decrypt or parse error
                    // falls to the catch below and counts as a failure.
                    JSONObject obj = new JSONObject(EncryptionAES.Decrypt(json)); //解密并解析返回的Json
                    if (obj.getString("message").equals("success")) {
                        // The lists are cleared only after a successful response is parsed, so a
                        // failed request keeps the previous ads.
                        mSpreadAdList.clear();
                        mBannerAdList.clear();
                        mFeedAdList.clear();
                        mBookCoverAdList.clear();
                        JSONArray jsonArray = obj.getJSONArray("result");//获取Json数组
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i); //获取Json对象
                            // getInt throws when AdType is missing, which fails the whole
                            // response; the optional fields below default to 0 or an empty string.
                            int adType = jsonObject.getInt("AdType"); //获取广告类型

                            AdInfoBean mAd = new AdInfoBean();
                            mAd.setMasterAppPackageName(packageName);
                            mAd.setAdId(jsonObject.optInt("AdId")); //获取广告ID
                            mAd.setWeight(jsonObject.optInt("Weight")); //获取广告占比流量
                            mAd.setAdAppPackageName(jsonObject.optString("AdAppPackageName")); //获取广告引用应用包名
                            mAd.setDownloadUrl(jsonObject.optString("DownloadUrl")); //获取广告下载地址
                            mAd.setAdType(adType);
                            mAd.setAdPicName(jsonObject.optString("AdPicName")); //获取广告图片名称
                            mAd.setAdImgPath(jsonObject.optString("AdImgPath")); //获取广告图片存放地址
                            mAd.setAdAppName(jsonObject.optString("AdAppName")); //获取广告应用名称
                            mAd.setAdAppLogo(jsonObject.optString("AdAppLogo")); //获取应用LOGO的链接地址
                            mAd.setAdBrief(jsonObject.optString("AppBrief")); //广告名字
                            mAd.setAdSummary(jsonObject.optString("AppSummary")); //广告介绍
                            mAd.setAdImgWidth(jsonObject.optInt("Width")); // 广告图片宽度
                            mAd.setAdImgHeight(jsonObject.optInt("Height")); //广告图片高度

                            // Each pair of codes maps to one list; an ad with any other AdType is
                            // parsed and then dropped.
                            switch (adType) {
                                case 0:
                                case 10: // 开屏广告
                                    mSpreadAdList.add(mAd);
                                    break;
                                case 1:
                                case 11: // Banner广告
                                    mBannerAdList.add(mAd);
                                    break;
                                case 2:
                                case 12: // Feed广告
                                    mFeedAdList.add(mAd);
                                    Log.e("111", mAd.getAdAppLogo());
                                    break;
                                case 3:
                                case 13: // 书籍封面广告
                                    mBookCoverAdList.add(mAd);
                                    break;
                            }
                        }
                        if (mSpreadListener != null) {
                            handler.sendEmptyMessage(1);
                        }

                    } else { // Json返回不正常则显示请求失败
                        // Sent even when no listener is set; handleMessage then ignores it.
                        handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) { // 解密或解析失败（如没有密钥）也是请求失败
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * 广告数据显示与点击上报
     *
     * @param reportType 上报类型
     * @param adId       广告ID
     */
    protected void report(int reportType, int adId) {
        // Callers pass 1 for a click and 2 for a display. Each value is encrypted on its own, and
        // if one Encrypt call throws, the post still goes out with the entries added before it.
        Map<String, String> params = new HashMap<>();
        try {
            params.put("type", EncryptionAES.Encrypt(reportType + ""));
            params.put("masterapp", EncryptionAES.Encrypt(packageName));
            params.put("adid", EncryptionAES.Encrypt(adId + ""));
            params.put("imei", EncryptionAES.Encrypt(IMEI));
        } catch (Exception e) {
            e.printStackTrace();
        }
        netUtils.doPost(AppConstant.REPORT_INFO_URL, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and thrown away; reading it with string() also closes it.
                response.body().string();
            }
        });

    }

    /**
     * 打开应用链接
     *
     * @param url 地址
     */
    protected void enterAd(String url) {
        // Opens the page without a listener, so no onAdClose is sent afterwards.
        WebAdActivity.startActivity(mContext, url);
    }

    /**
     * 下载APP
     *
     * @param appName 应用名字
     * @param url     下载地址
     */
    protected void downloadApp(String appName, String url) {
        new DownloadUtils(mContext, packageName).startDownLoad(appName, url);
    }

    /**
     * 按权重随机选取一条广告
     *
     * @param mADS 广告列表
     * @return 选中广告的下标，未命中时为0
     */
    protected int produceAd(List<AdInfoBean> mADS) {
        // A number from 0 to 99 is matched against running weight ranges. With weights 30, 50 and
        // 20, the ranges are 0 to 29, 30 to 79 and 80 to 99, so 45 selects index 1. If no range
        // holds the number, for example when the weights sum to under 100, index 0 is returned.
        int random = (int) (Math.random() * 100);
        int index = 0;
        for (int percent = 0, seed = 0; index < mADS.size(); index++) {
            percent = mADS.get(index).getWeight();
            if (random >= seed && random < (seed + percent)) {
                return index;
            }
            seed = seed + percent;
        }
        return 0;
    }

    public interface OnSpreadListener {
        void onRequestSuccess();

        void onRequestFail();
    }
}
