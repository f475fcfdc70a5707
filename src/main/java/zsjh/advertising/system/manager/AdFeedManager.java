/*
 * Delivers a batch of feed ads as AdInfoBean items, then passes on the host's click and show
 * events for them by ad id. When mAdChannels is 1 it asks the GDT SDK for size ads and, in
 * onADLoaded, wraps each one with its list position as its id. Otherwise it takes size ads from
 * the downloaded feed list. The ids the host passes back are server ad ids on the server path and
 * positions in mGDTList on the GDT path.
 */
package zsjh.advertising.system.manager;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import zsjh.advertising.system.interfaces.AdFeedListener;
import zsjh.advertising.system.model.AdInfoBean;

/**
 * 广告管理类
 */
public class AdFeedManager extends AdManager implements NativeAD.NativeAdListener {
    private final String TAG = "AdFeedManager";

    private AdFeedListener mFeedListener;

    private int index = 0;

    /**
     * Holds the ads last handed to the listener; onClick looks ads up here.
     */
    private List<AdInfoBean> mFeedList;
    private Context context;

    private NativeAD nativeAD;
    private List<NativeADDataRef> mGDTList;

    public AdFeedManager(Context context) {
        super(context);
        mFeedList = new ArrayList<>();
        this.context = context;
    }

    public AdFeedManager initAd() {
        init();
        return this;
    }

    public AdFeedManager setFeedConfigure(AdFeedListener feedListener, int size) {
        this.mFeedListener = feedListener;

        if (mAdChannels == 1) {
            if (GDT_APP_ID.length() > 8) {
                nativeAD = new NativeAD(context, GDT_APP_ID, GDT_NATIVE_AD_ID, this);
                nativeAD.loadAD(size);
            } else {
                mFeedListener.onAdFailed("GDT Error");
            }
        } else {
            // Asking for more ads than were downloaded fails rather than returning fewer.
            if (size <= mFeedAdList.size()) {
                if (size == 1) {
                    // A single ad is chosen by weight; subList(index, index + 1) yields only that
                    // entry, so index 2 gives the third ad.
                    index = produceAd(mFeedAdList);
                    mFeedList.clear();
                    mFeedList.addAll(mFeedAdList.subList(index, index + 1));
                } else {
                    mFeedList.clear();
                    // For more than one ad, the first size entries are taken in download order,
                    // without weighting.
                    mFeedList.addAll(mFeedAdList.subList(0, size));
                }
                mFeedListener.onAdDisplay(mFeedList);
            } else {
                mFeedListener.onAdFailed("没有足够数量的广告");
            }
        }
        return this;
    }

    public void onClick(int adId, View view) {
        if (mAdChannels != 1) {
            Log.e("2222", "22222");
            // Finds the clicked ad by id to choose between a web page (type 12) and a download.
            for (int i = 0; i < mFeedList.size(); i++) {
                AdInfoBean adItem = mFeedList.get(i);
                if (adItem.getAdId() == adId) {
                    Log.e("3333", "3333");
                    if (adItem.getAdType() == 12) {
                        enterAd(adItem.getDownloadUrl());
                    } else {
                        downloadApp(adItem.getAdAppName(), adItem.getDownloadUrl());
                    }
                    break;
                }
            }

            // The click report is sent after the loop whether or not an entry matched.
            report(1, adId);
        } else {
            // Here adId is the position set in onADLoaded: with three GDT ads the ids are 0, 1 and
            // 2, and onClick(1, view) goes to the second.
            mGDTList.get(adId).onClicked(view);
        }
    }

    public void onShow(int adId, View view) {
        if (mAdChannels != 1) {
            report(2, adId);
        } else {
            mGDTList.get(adId).onExposured(view);
        }
    }

    @Override
    public void onADLoaded(List<NativeADDataRef> list) {
        if (list.size() > 0) {
            mGDTList = list;

            // A new list replaces mFeedList instead of clearing it, so a list given to the
            // listener earlier stays unchanged.
            mFeedList = new ArrayList<>();

            for (int i = 0; i < mGDTList.size(); i++) {
                NativeADDataRef nativeADDataRef = mGDTList.get(i);

                AdInfoBean mAd = new AdInfoBean();
                mAd.setAdId(i);
                mAd.setAdAppLogo(nativeADDataRef.getIconUrl());
                mAd.setAdBrief(nativeADDataRef.getTitle());
                mAd.setAdSummary(nativeADDataRef.getDesc());
                mAd.setAdImgPath(nativeADDataRef.getImgUrl());
                mFeedList.add(mAd);
            }
            mFeedListener.onAdDisplay(mFeedList);
        } else {
            mFeedListener.onAdFailed("没有足够数量的广告");
        }
    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

    }

    @Override
    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
        mFeedListener.onAdFailed("没有足够数量的广告");
    }

    @Override
    public void onNoAD(AdError adError) {
        mFeedListener.onAdFailed("没有足够数量的广告");
    }
}
