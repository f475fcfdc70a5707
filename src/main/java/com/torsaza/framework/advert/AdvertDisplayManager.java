/*
 * Holds the in-book advertising state as one shared instance for a text reader. requestDisplayRule
 * fetches the ad list, and extractAdData turns it into an ad count and a page frequency. After
 * that the reader calls jumpPage on each page turn: it moves the page counter, shows or hides the
 * jump button, resets the ad after it has been shown or skipped, and preloads the next ad halfway
 * through the interval. isAdvertPage and setIfAdPage flag the page whose counter equals the
 * frequency, and getAdView builds that ad's view lazily. Ad data is cached in AdverInfoManager,
 * while the jump button lives in JumpButtonManager.
 */
package com.torsaza.framework.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.TextPage;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEvent;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.activity.ResourceManager;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.view.ReadingSelectView;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;

import org.simple.eventbus.EventBus;

public class AdvertDisplayManager {
    public static final int ADVERT_TYPE_KINGREADERAPP_LOCALNEW = 1;// app自己的广告
    public static final int ADVERT_TYPE_KINGREADERAPP_BOOKSTAR = 2;// 书城广告
    public static final int ADVERT_TYPE_KINGREADERAPP_BAIDU = 3;// baidu的广告
    public static final int ADVERT_TYPE_KINGREADERAPP_GDT = 4; // gdt广告

    /**
     * Created by the first getInstance call, after which every caller shares this object and its
     * page counter.
     */
    public static AdvertDisplayManager INSTANCE = null;

    public static final int DISPLAY_FREQUENCY_DEFAULT = 10; // 广告默认显示频率

    /**
     * Written into AdvertInfo.where for every ad that goes through preLoadAdWithType.
     */
    private static final int SET_PRELOAD_ADVERT_POSITION = 2;


    public int mCurrentType = -1;// 当前需要显示的广告的类型
    public int mCurrentOrder = -1;// 当前需要要显示的广告的序号

    public Advert mCurrentAdvert;
    private AdvertInfo mCurrentAdvertInfo;

    public boolean isShow = false; // 广告是否已经显示

    private Bitmap mCurrentBitmap;
    private KJViewer kjViewer;
    public View mAdView;
    public IBaseView mBaseView;
    private ViewerSetting mViewerSetting;
    private Activity mActivity;

    public int mPageCount = 0;// 翻页计数，下一页加一，上一页减一

    public int mAdFrequency = -1;// 广告显示频率，获取到广告后更新

    public int mAdNumber = 0;// 广告的数量

    public boolean needInitAdBookStart = false;// 书城广告是否需要初始化

    public boolean hasBookStarAdvert = false; // 是否有书城广告
    private ArrayList<AdvertInfo> mAdList = new ArrayList<AdvertInfo>();// 广告要用到的基本信息

    public boolean isSeekBarDrag = false;// 是否是拖动滑块到达页面
    private int mAdIndex = 0; // 下一个预加载广告在列表中的位置

    public static AdvertDisplayManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdvertDisplayManager();
        }
        return INSTANCE;
    }

    public int getDisplayType() {
        return mCurrentType;
    }

    public int getDispalyFrequency() {
        // Treats anything below the default as the default: -1 gives 10 and 15 stays 15.
        int adFrequency = (mAdFrequency < DISPLAY_FREQUENCY_DEFAULT) ? DISPLAY_FREQUENCY_DEFAULT : mAdFrequency;
        return adFrequency;
    }

    /**
     * 获取广告的图片
     *
     * @param activity 上下文
     * @return 始终返回 null
     */
    public Bitmap getDisplayBitmap(Activity activity) {
        return null;
    }

    /**
     * Builds the view once per ad and keeps it until resetAdvertInfoWithType or releaseAllResource
     * clears mAdView. Setting isShow here is what later lets checkNeedResetAd reset after the ad
     * has been displayed. It returns null when there is no current ad info.
     */
    public View getAdView() {
        AdvertInfo mAdInfo = getCurrentAdvertInfo();
        if (mAdInfo == null) {
            return null;
        }
        if (mAdView == null) {
            mBaseView = new AdvertLayoutCreator.Builder().fillData(mAdInfo).withViewSettings(mViewerSetting).createLayout(mActivity).build().getAdView();
            if (mBaseView != null) {
                mAdView = mBaseView.getView();
            }
        }

        if (mAdView != null) {
            isShow = true;
        }

        return mAdView;
    }

    /**
     * initialize activity and view setting
     *
     * @param viewSetting the viewer setting
     */
    public void init(ViewerSetting viewSetting) {
        if (ApplicationInfo.torsazaApp != null) {
            mActivity = ApplicationInfo.torsazaApp;
            mViewerSetting = viewSetting;
        }
    }

    public void resetViewSetting(ViewerSetting viewSetting) {
        mViewerSetting = viewSetting;
    }

    public void requestDisplayRule(Activity activity, KJViewer viewer) {
        kjViewer = viewer;

        // Keeps an activity set earlier by init and uses the argument only when none is stored.
        mActivity = (mActivity != null) ? mActivity : activity;
        // 从服务端获取广告数据
        ApplicationInfo.nbsApi.getAdvertInfo(activity, "14", new NBSApiCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onFinished(Object o) {
                super.onFinished(o);
                if (o != null) {
                    // A null result keeps the previous list, which extractAdData then re-reads. A
                    // failed request changes nothing.
                    mAdList = (ArrayList<AdvertInfo>) o;
                }

                extractAdData(mAdList);
            }

            @Override
            public void onFailed(NBSError error) {
                super.onFailed(error);
            }
        });
    }

    // -----------------------广告数据处理----------------------
    private void extractAdData(ArrayList<AdvertInfo> mAdlist) {
        if (mAdlist == null) {
            return;
        }
        // Frequency comes from the first ad's pages field, and the jump button is initialised only
        // when at least one ad exists.
        mAdNumber = mAdList.size();
        if (mAdNumber > 0) {
            mAdFrequency = getAdFrequency(mAdList.get(0));

            // 初始化跳转按钮
            EventBus.getDefault().post(new BaseEvent(), "initJumpButton");
        }
        // Example: pages "8" parses to 8, which is below 10 and so raised to 10. An unparsable
        // value gives -1, which also ends up as 10.
        if (mAdFrequency < DISPLAY_FREQUENCY_DEFAULT) {
            mAdFrequency = getDispalyFrequency();
        }
    }

    private int getAdFrequency(AdvertInfo info) {
        int adFrequency = -1;
        if (info != null) {
            try {
                // A null pages value or a non-numeric one lands in the empty catch and leaves -1.
                adFrequency = Integer.parseInt(info.pages);
            } catch (Exception e) {
            }
        }
        return adFrequency;
    }

    public void jumpPage(KJViewer viewer, boolean isNext) {
        // Clamps a counter driven negative by backward turns, so counting restarts from the
        // current page.
        if (mPageCount < 0) {
            mPageCount = 0;
        }
        if (!isSeekBarDrag) {
            // The pre-increment and the assignment combine into a net step of one, forward or
            // back. Seek-bar jumps skip counting altogether.
            mPageCount = isNext ? ++mPageCount : --mPageCount;

            // The counter has already moved before this return, so pages still count while ads are
            // missing or the book is not TXT.
            if (mAdNumber == 0 || mAdFrequency == -1 || viewer == null || viewer.isFormat("TXT") == false) {
                return;
            }
            setJumpCountDownView(viewer);
            checkNeedResetAd(mCurrentType);
            // With frequency 10 a preload starts when the counter reaches 5, and the modulo also
            // fires at 15 or 25 if no reset has brought the counter back to 0.
            if ((mPageCount == mAdFrequency / 2) ||
                    mPageCount % mAdFrequency == (mAdFrequency / 2)) {
                preloadAd();
            }
        }
    }

    private void setJumpCountDownView(KJViewer viewer) {
        if (mActivity != null) {
            // 如果是广告页， 则显示广告
            if (isAdvertPage(viewer) && (mCurrentBitmap != null || getDisplayBitmap(mActivity) != null)) {
                JumpButtonManager.getInstance().setJmupAdvertView(View.VISIBLE);
            } else {
                // 否则隐藏广告跳转按钮
                if (JumpButtonManager.getInstance().mJumpView != null &&
                        JumpButtonManager.getInstance().getJumAdvertView() == View.VISIBLE) {
                    JumpButtonManager.getInstance().setJmupAdvertView(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * 预加载下一个广告的数据
     */
    private void preloadAd() {
        if (mAdFrequency == -1 || mAdNumber == 0) {
            return;
        }
        // A single subtraction wraps an index equal to the count back to the start: 3 ads with
        // index 3 give 0. An index still out of range is caught below, leaves advertInfo null, and
        // nothing is preloaded.
        if (mAdIndex > mAdNumber - 1) { // 防止广告数组角标越界
            mAdIndex = mAdIndex - mAdNumber;
        }
        AdvertInfo advertInfo = null;// 一个广告
        try {
            advertInfo = mAdList.get(mAdIndex);
        } catch (IndexOutOfBoundsException e) {
        }
        if (advertInfo != null) {
            preLoadAdWithType(advertInfo);
        }
    }

    /**
     * preload ad
     *
     * @param adInfo the ad to preload
     */
    private void preLoadAdWithType(AdvertInfo adInfo) {
        int mOrientation = 0;
        if (mActivity != null) {
            mOrientation = AndroidHardware.getActivityOrientation(mActivity);
        }
        // Preloading happens only when the activity reports orientation 2, and an activity is
        // required both for that check and for the download.
        if (mOrientation != 2 || adInfo == null || mActivity == null) {
            return;
        }

        int adType = AdverInfoManager.getInstance().getAdvertDetailType(adInfo);
        adInfo.where = SET_PRELOAD_ADVERT_POSITION;
        switch (adType) {
            case ADVERT_TYPE_KINGREADERAPP_BAIDU:
                // 百度广告不预加载
                break;
            case ADVERT_TYPE_KINGREADERAPP_GDT:
                preloadGDTAd(adType, adInfo, mActivity);
                break;
            case ADVERT_TYPE_KINGREADERAPP_LOCALNEW:
                preloadTorsazaAd(adType, adInfo, mActivity);
                // Stored directly because getAdvertInfo never looks up type 1 from
                // AdverInfoManager and returns this cached value instead.
                mCurrentAdvertInfo = adInfo;
                break;
            default:
                // Unknown types return before mCurrentOrder is updated, but the Baidu case falls
                // through and still records the order.
                return;
        }

        try {
            // A missing or non-numeric order keeps the previous mCurrentOrder.
            mCurrentOrder = Integer.parseInt(adInfo.getiOrder());
        } catch (Exception e) {
        }
    }

    public void setCurrentBitmap(Bitmap bitmap) {
        mCurrentBitmap = bitmap;
    }

    public Bitmap getCurrentBitmap() {
        return mCurrentBitmap;
    }

    public AdvertInfo getCurrentAdvertInfo() {
        AdvertInfo advertInfo = getAdvertInfo(mCurrentType);
        return advertInfo;
    }

    /**
     * 获取指定类型的当前广告信息
     *
     * @param adType the ad type
     * @return the ad info
     */
    public AdvertInfo getAdvertInfo(int adType) {
        // For types other than 1, once an order is known, the info is fetched from
        // AdverInfoManager by type and order and cached. Otherwise the last cached info is
        // returned, which may be null.
        if (adType != 1 && mCurrentOrder != -1) {
            mCurrentAdvertInfo = AdverInfoManager.getInstance().getAdvertInfoByAdType(adType, mCurrentOrder);
        }
        return mCurrentAdvertInfo;
    }

    /**
     * 以下为预加载广告的方法
     *
     * @param adType   对应广告的类型
     * @param advert   广告数据实体
     * @param activity 上下文
     */
    private void preLoadBaiduAd(int adType, AdvertInfo advert, final Activity activity) {
        mCurrentType = adType;
        mCurrentAdvert = new BaiduAdvert(ADVERT_TYPE_KINGREADERAPP_BAIDU);

        mCurrentAdvert.sendGetAdvertRequest(activity, advert, new NBSApiCallback() {
            @Override
            public void onFailed(NBSError error) {
                super.onFailed(error);
            }

            @Override
            public void onFinished(Object o) {
                super.onFinished(o);
                // The image is fetched only after the ad request completes, so the info looked up
                // by type is filled in by then.
                downloadAdBitmap(ADVERT_TYPE_KINGREADERAPP_BAIDU, activity);
            }
        });
    }

    private void downloadAdBitmap(int adType, Activity activity) {
        // Resolves the info through getAdvertInfo, so it depends on mCurrentType and mCurrentOrder
        // at the moment the callback runs.
        downloadAdBitmap(getAdvertInfo(adType), activity);
    }

    private void downloadAdBitmap(AdvertInfo info, Activity activity) {
        // A null info or empty image URL leaves mCurrentBitmap as it was.
        if (info != null && !StringUtil.isEmpty(info.getVcImgUrl())) {
            // 下载广告图片
            BitmapUtils imageLoader = new BitmapUtils(activity);
            imageLoader.configDefaultLoadingImage(R.drawable.advert_default);
            imageLoader.configDefaultLoadFailedImage(R.drawable.advert_default);
            // RGB_565 drops alpha and uses two bytes per pixel, half the memory of ARGB_8888.
            imageLoader.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
            // The ImageView is a throwaway target for the loader; only the bitmap delivered to the
            // callback is kept.
            imageLoader.display(new ImageView(activity), info.getVcImgUrl(), new BitmapLoadCallBack<ImageView>() {
                @Override
                public void onLoadCompleted(ImageView imageView, String imageUrl, Bitmap loadedBitmap, BitmapDisplayConfig loadedFrom, BitmapLoadFrom loadInfo) {
                    mCurrentBitmap = loadedBitmap;
                }

                @Override
                public void onLoadFailed(ImageView imageView, String imageUrl, Drawable failedDrawable) {
                    // A failed load clears the bitmap, which makes checkNeedResetAd skip the slot
                    // when the ad page is reached.
                    mCurrentBitmap = null;
                }
            });
        }
    }

    public void preloadGDTAd(int adType, AdvertInfo advert, final Activity activity) {
        mCurrentType = adType;
        mCurrentAdvert = new GdtAdvert(ADVERT_TYPE_KINGREADERAPP_GDT);
        mCurrentAdvert.sendGetAdvertRequest(activity, advert, new NBSApiCallback() {
            @Override
            public void onFinished(Object o) {
                super.onFinished(o);
                downloadAdBitmap(ADVERT_TYPE_KINGREADERAPP_GDT, activity);
            }

            @Override
            public void onFailed(NBSError error) {
                super.onFailed(error);
            }
        });
    }

    /**
     * Local ads need no network request; their image is downloaded straight from the given info.
     */
    private void preloadTorsazaAd(int adType, AdvertInfo advert, Activity activity) {
        mCurrentType = adType;
        mCurrentAdvert = new LocalNewAdvert(ADVERT_TYPE_KINGREADERAPP_GDT);
        downloadAdBitmap(advert, activity);
    }

    /**
     * 检查是否需要重置当前广告
     *
     * @param adType 当前广告类型
     */
    private void checkNeedResetAd(int adType) {
        if (mAdFrequency == -1 || mAdNumber == 0) {
            return;
        }
        if (isShow) {
            // After an ad has been shown, with frequency 10, the reset happens once the counter
            // reaches 12 or drops to 8, so one page either side of the ad page keeps it.
            if (mPageCount > (getDispalyFrequency() + 1) || mPageCount < (getDispalyFrequency() - 1)) {
                resetAdvertInfoWithType(adType);
            }
        } else {
            // When the counter reaches the ad page but no bitmap has arrived, the ad is dropped
            // without being shown. getDisplayBitmap is always null, so mCurrentBitmap decides.
            if (mActivity != null && mPageCount == getDispalyFrequency() && mCurrentBitmap == null && getDisplayBitmap(mActivity) == null) {
                resetAdvertInfoWithType(adType);
            }
        }
    }


    /**
     * 重置广告的数据
     *
     * @param curAdType 广告类型
     */
    private void resetAdvertInfoWithType(int curAdType) {
        // Data for local ads stays in AdverInfoManager; third-party ad data of the current type is
        // removed so it is requested again.
        if (curAdType != ADVERT_TYPE_KINGREADERAPP_LOCALNEW) {
            AdverInfoManager.getInstance().removeAdvertData(curAdType);
        }
        mCurrentAdvert = null;
        mCurrentBitmap = null;
        mBaseView = null;
        mAdView = null;
        isShow = false;

        // Advancing the index makes the next preloadAd pick the next ad in mAdList, and clearing
        // the counter starts a new interval.
        mAdIndex++;
        mPageCount = 0;
        needInitAdBookStart = false;
    }

    /**
     * Leaves mAdList, mAdFrequency, mCurrentType, mCurrentOrder and mCurrentAdvertInfo as they
     * are. Unlike the reset, it sets the counter to 1 rather than 0.
     */
    public void releaseAllResource() {
        AdverInfoManager adverInfoManager = AdverInfoManager.getInstance();
        AdverInfoManager.getInstance().isFromTorsaZaApp = false;
        adverInfoManager.removeAdvertDataWithAdType(ADVERT_TYPE_KINGREADERAPP_BAIDU);
        adverInfoManager.removeAdvertDataWithAdType(ADVERT_TYPE_KINGREADERAPP_GDT);
        adverInfoManager.removeAdvertDataWithAdType(ADVERT_TYPE_KINGREADERAPP_LOCALNEW);

        mCurrentBitmap = null;
        needInitAdBookStart = false;
        hasBookStarAdvert = false;
        isSeekBarDrag = false;
        mPageCount = 1;
        mAdNumber = 0;
        isShow = false;
        mAdIndex = 0;
        mAdView = null;
        mBaseView = null;
        AppManager.getInstance().isValidate = false;
        JumpButtonManager.getInstance().releaseResource();
    }

    public boolean isAdvertPage(KJViewer viewer) {
        int mOrientation = 0;
        if (mActivity != null) {
            mOrientation = AndroidHardware.getActivityOrientation(mActivity);
        }
        // The viewer argument is not read. Without an activity the orientation stays 0, so the
        // result is false.
        return (mPageCount == getDispalyFrequency() && mOrientation == 2);
    }

    /**
     * 标记页面是否为广告页
     *
     * @param viewer 阅读器
     * @param page   要标记的页面
     */
    public void setIfAdPage(KJViewer viewer, TextPage page) {
        if (isAdvertPage(viewer)) {
            // getDisplayBitmap returns null, so this check passes whenever an activity is stored,
            // even before the bitmap has loaded.
            if (mAdNumber > 0 && (mCurrentBitmap != null || mActivity != null)) {
                page.isAdvertPage = true;
            } else {
                page.isAdvertPage = false;
            }
        } else {
            page.isAdvertPage = false;
        }
    }

    public AdvertViewSetting extractViewSetting(ViewerSetting viewSetting) {

        // Returns null instead of a setting with default values.
        if (viewSetting == null) {
            return null;
        }

        AdvertViewSetting setting = new AdvertViewSetting();
        getViewSettingParamter(viewSetting, setting);
        return setting;
    }

    private void getViewSettingParamter(ViewerSetting viewSetting, AdvertViewSetting setting) {
        if (viewSetting != null) {
            setting.mFontColor = viewSetting.txtTheme.font.color;
            // The title colour is the font colour with the mask's bits cleared.
            setting.mTitleColor = (setting.mFontColor & (~(0x00d3d4db)));
            setting.mTextBackground = viewSetting.txtTheme.bkg;
            if (setting.mTextBackground != null) {
                setting.mBgResourceId = setting.mTextBackground.getBkImageRes();
                // A resource id of -1 means the theme has no background image, so the plain
                // background colour is used instead.
                if (setting.mBgResourceId == -1) {
                    setting.mBgColorId = setting.mTextBackground.getBkColor();
                }
            }
        }
    }

    /**
     * set ad view background
     *
     * @param setting     the ad view setting
     * @param titleLayout the view to apply the background to
     */
    @SuppressLint("NewApi")
    public void setAdViewBackground(AdvertViewSetting setting, View titleLayout) {
        if (setting == null || mActivity == null) {
            return;
        }
        int bgResId = setting.mBgResourceId;
        // Ids run from 1 up to the array length and map to BKG_IMG[id - 1]; for example, id 3 uses
        // index 2. Any other id falls back to the background colour.
        if (bgResId > 0 && bgResId <= Theme.BKG_IMG.length) {

            if (bgResId == 5 || bgResId == 8) {
                // Also changes the global selection colour in ReadingSelectView, a side effect
                // that outlasts this view.
                ReadingSelectView.SELECT_COLOR = mActivity.getResources().getColor(R.color.reading_hint_color);
            }
            int id = Theme.BKG_IMG[bgResId - 1];
            // View.setBackground was added in API 16, so older devices use the deprecated setter.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                titleLayout.setBackground(ResourceManager.createFullScreenDrawable(mActivity, id));
            } else {
                titleLayout.setBackgroundDrawable(ResourceManager.createFullScreenDrawable(mActivity, id));
            }
        } else {
            titleLayout.setBackgroundColor(setting.mBgColorId);
        }
    }
}
