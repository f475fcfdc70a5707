/*
 * Supplies one ad for a book cover slot as an AdInfoBean that the host draws itself, then passes
 * on the host's show and click events. A single shared instance holds the application context.
 * setBookCoverConfigure either requests one GDT native ad when mAdChannels is 1, which arrives in
 * onADLoaded, or picks from the downloaded book cover list, and gives the result to
 * AdBookCoverListener. onShow and onClick must come after onAdDisplay, because on the GDT path
 * they use the item stored in onADLoaded.
 */
package zsjh.advertising.system.manager;

import android.content.Context;
import android.view.View;

import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.List;

import zsjh.advertising.system.interfaces.AdBookCoverListener;
import zsjh.advertising.system.model.AdInfoBean;

/**
 * 广告管理类
 */
public class AdBookCoverManager extends AdManager implements NativeAD.NativeAdListener {
    private final String TAG = "AdBookCoverManager";



    private Context context;

    private NativeAD nativeAD;

    /**
     * Created on the first getInstance call; later calls return it whatever context they pass.
     */
    private static AdBookCoverManager mInstance;
    private AdBookCoverListener mBookCoverListener;

    private AdInfoBean mBookCoverAd;

    private int index = 0;

    private NativeADDataRef adItem;

    private AdBookCoverManager(Context context) {
        super(context);
        this.context = context;
    }

    public static AdBookCoverManager getInstance(Context context) {
        if (mInstance == null) {
            // Stores the application context, so the shared instance does not keep a reference to
            // an activity.
            mInstance = new AdBookCoverManager(context.getApplicationContext());
        }
        return mInstance;
    }

    public AdBookCoverManager initAd() {
        init();
        return this;
    }


    public AdBookCoverManager setBookCoverConfigure(AdBookCoverListener bookCoverListener) {
        this.mBookCoverListener = bookCoverListener;

        if (mAdChannels == 1) {
            // loadAD(1) asks for a single ad; the answer comes in onADLoaded or in one of the
            // error callbacks.
            nativeAD = new NativeAD(context, GDT_APP_ID, GDT_NATIVE_AD_ID, this);
            nativeAD.loadAD(1);
        } else {
            if (mBookCoverAdList.size() > 1) {
                index = produceAd(mBookCoverAdList);
            } else if (mBookCoverAdList.size() == 1) {
                index = 0;
            } else {
                mBookCoverListener.onAdFailed("没有获取到广告相关数据");
                return this;
            }
            mBookCoverAd = mBookCoverAdList.get(index);
            mBookCoverListener.onAdDisplay(mBookCoverAd);
        }
        return this;
    }

    public void onClick(View view) {
        if (mAdChannels == 1) {
            adItem.onClicked(view);
        } else {
            // Type 13 opens a web page and other types download the app; the click is reported
            // with the stored ad's id.
            if (mBookCoverAd.getAdType() == 13) {
                enterAd(mBookCoverAd.getDownloadUrl());
            } else {
                downloadApp(mBookCoverAd.getAdAppName(), mBookCoverAd.getDownloadUrl());
            }
            report(1, mBookCoverAd.getAdId());
        }
    }

    /**
     * On the server path this reports the adId the host passes, while onClick reports the id of
     * the stored ad.
     */
    public void onShow(int adId, View view) {
        if (mAdChannels != 1) {
            report(2, adId);
        }else {
            adItem.onExposured(view);
        }
    }

    @Override
    public void onADLoaded(List<NativeADDataRef> list) {
        if (list.size() > 0) {
            adItem = list.get(0);
            // The GDT ad is wrapped in a new AdInfoBean holding only its icon URL and title, so
            // the host can draw both sources the same way.
            mBookCoverAd=new AdInfoBean();
            mBookCoverAd.setAdImgPath(adItem.getIconUrl());
            mBookCoverAd.setAdBrief(adItem.getTitle());
            mBookCoverListener.onAdDisplay(mBookCoverAd);
        } else {
            mBookCoverListener.onAdFailed("没有获取到广告相关数据");
        }
    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

    }

    @Override
    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
        mBookCoverListener.onAdFailed("没有获取到广告相关数据");
    }

    @Override
    public void onNoAD(AdError adError) {
        mBookCoverListener.onAdFailed("没有获取到广告相关数据");
    }
}
