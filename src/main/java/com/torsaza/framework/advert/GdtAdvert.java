/*
 * Loads one batch of GDT native ads, using the app and position ids from RemoteConfig. Each ad
 * becomes an AdvertInfo that copies the requested advert's order, pages and where, so the reader
 * can find it by type and order. The class maps these AdvertInfo objects to the SDK refs and,
 * after a load, registers itself with AdverInfoManager, whose exposure and click handling then
 * reach expose and doClick. A missing id, an empty load or a no-ad reply clears this type's data
 * and fails the callback.
 */
package com.torsaza.framework.advert;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kj.fiction.bq.utils.RemoteConfig;

/**
 * 广点通（GDT）原生广告。Each loaded ad becomes an AdvertInfo with the order of the requested
 * advert; exposure and clicks are reported to GDT through its NativeADDataRef.
 */
public class GdtAdvert extends Advert {
    /**
     * Rebuilt on each successful load, so only adverts of the latest batch can be reported.
     */
    private final HashMap<AdvertInfo, NativeADDataRef> mAdRefs = new HashMap<AdvertInfo, NativeADDataRef>();

    public GdtAdvert(int adType) {
        super(adType);
    }

    @Override
    public void sendGetAdvertRequest(Activity activity, final AdvertInfo info, final NBSApiCallback callback) {
        mContext = activity;
        String appId = null;
        String posId = null;
        // A RuntimeException from RemoteConfig clears appId, which is then handled below like an
        // id that was never set.
        try {
            appId = RemoteConfig.getInstance().getGdtAppId();
            posId = RemoteConfig.getInstance().getGdtNativeAdId();
        } catch (RuntimeException e) {
            appId = null;
        }
        if (StringUtil.isEmpty(appId) || StringUtil.isEmpty(posId)) {
            noAd(callback, new NBSError(0, "没有广点通广告位"));
            return;
        }
        NativeAD nativeAD = new NativeAD(activity, appId, posId, new NativeAD.NativeAdListener() {
            @Override
            public void onADLoaded(List<NativeADDataRef> list) {
                if (list == null || list.isEmpty()) {
                    noAd(callback, NBSError.fromErrCode(0));
                    return;
                }
                List<AdvertInfo> data = new ArrayList<AdvertInfo>();
                // Old refs are cleared before the new batch, so expose and doClick match only
                // current adverts.
                mAdRefs.clear();
                for (NativeADDataRef ref : list) {
                    AdvertInfo ad = new AdvertInfo();
                    ad.setiAdvType(Integer.toString(AdvertDisplayManager.ADVERT_TYPE_KINGREADERAPP_GDT));
                    // Every ad in the batch gets the same order, taken from the requested advert,
                    // or "0" without one; getAdvertInfoByAdType then returns the first of them.
                    ad.setiOrder(info != null ? info.getiOrder() : "0");
                    ad.setVcFstTitle(ref.getTitle());
                    ad.setVcSecTitle(ref.getDesc());
                    ad.setVcImgUrl(ref.getImgUrl());
                    ad.vcIconUrl = ref.getIconUrl();
                    if (info != null) {
                        ad.pages = info.pages;
                        ad.where = info.where;
                    }
                    // AdvertInfo is the map key, so lookups in expose and doClick depend on
                    // AdvertInfo's equals and hashCode.
                    mAdRefs.put(ad, ref);
                    data.add(ad);
                }
                setAdvertData(data);
                // Registered only after the data is set, so AdverInfoManager starts reporting to
                // GDT once the adverts exist.
                AdverInfoManager.getInstance().setGdtAdvert(GdtAdvert.this);
                if (callback != null) {
                    callback.onFinished(data);
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                noAd(callback, new NBSError(adError.getErrorCode(), adError.getErrorMsg()));
            }

            @Override
            public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
            }

            @Override
            public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
            }
        });
        // Asks the SDK for a single ad.
        nativeAD.loadAD(1);
    }

    /**
     * setAdvertData(null) removes this type's adverts from AdverInfoManager, so the reader stops
     * finding the previous batch.
     */
    private void noAd(NBSApiCallback callback, NBSError err) {
        setAdvertData(null);
        if (callback != null) {
            callback.onFailed(err);
        }
    }

    /** 广告展示时报告给广点通；不是本提供者的广告时返回 false */
    boolean expose(View view, AdvertInfo info) {
        // Returns false for adverts from other providers or from earlier batches, and nothing is
        // reported for them.
        NativeADDataRef ref = mAdRefs.get(info);
        if (ref == null) {
            return false;
        }
        ref.onExposured(view);
        return true;
    }

    @Override
    void doClick(Context context, View view, Object obj) {
        // obj of any type is looked up; anything not from the current batch is ignored.
        NativeADDataRef ref = mAdRefs.get(obj);
        if (ref != null) {
            ref.onClicked(view);
        }
    }
}
