/*
 * Base for advert providers: each instance holds one provider type and the last data it was given.
 * setAdvertData keeps the raw list and publishes its AdvertInfo items to AdverInfoManager under
 * that type, which is what getAdvertInfoByAdType later searches. The default sendGetAdvertRequest
 * treats the type number as an NBS position and loads through preLoadAdvert.
 */
package com.torsaza.framework.advert;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告的提供者：取得某一类广告的数据并处理点击。The data is also kept in AdverInfoManager
 * under the provider type, where AdvertDisplayManager looks it up by type and order.
 */
public abstract class Advert {
    protected Context mContext;
    protected int mAdType;
    /**
     * Never null: it starts empty, and setAdvertData turns null into an empty list.
     */
    private List<? extends Object> mAdvertData = new ArrayList<Object>();

    public Advert(int adType) {
        this.mAdType = adType;
    }

    /**
     * Non-AdvertInfo items stay in mAdvertData but are not published; an empty result clears the
     * type in AdverInfoManager.
     */
    void setAdvertData(List<? extends Object> data) {
        mAdvertData = (data != null) ? data : new ArrayList<Object>();
        List<AdvertInfo> infos = new ArrayList<AdvertInfo>();
        for (Object o : mAdvertData) {
            if (o instanceof AdvertInfo) {
                infos.add((AdvertInfo) o);
            }
        }
        AdverInfoManager.getInstance().setAdvertData(mAdType, infos);
    }

    List<? extends Object> getAdvertData() {
        return mAdvertData;
    }

    /** 点击广告 */
    abstract void doClick(Context context, View view, Object obj);

    /**
     * 取得这一类广告。By default the adverts of this type are loaded from NBS; callback gets the
     * list, or onFailed.
     */
    public void sendGetAdvertRequest(Activity activity, AdvertInfo info, final NBSApiCallback callback) {
        mContext = activity;
        // mAdType is passed as the NBS position, so the loaded list is stored both per position in
        // AdverInfoManager and, through setAdvertData, per provider type.
        AdverInfoManager.getInstance().preLoadAdvert(activity, mAdType, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result instanceof List) {
                    setAdvertData((List<?>) result);
                    if (callback != null) {
                        callback.onFinished(result);
                    }
                } else if (callback != null) {
                    callback.onFailed(NBSError.fromErrCode(0));
                }
            }

            @Override
            public void onFailed(NBSError err) {
                if (callback != null) {
                    callback.onFailed(err);
                }
            }
        });
    }
}
