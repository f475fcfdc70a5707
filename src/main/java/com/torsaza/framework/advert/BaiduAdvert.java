package com.torsaza.framework.advert;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

/**
 * 百度广告。The Baidu ad SDK is not part of this app, so no Baidu advert can be requested: every
 * request fails and no data is kept.
 */
public class BaiduAdvert extends Advert {

    public BaiduAdvert(int adType) {
        super(adType);
    }

    @Override
    public void sendGetAdvertRequest(Activity activity, AdvertInfo info, NBSApiCallback callback) {
        mContext = activity;
        setAdvertData(null);
        if (callback != null) {
            callback.onFailed(new NBSError(0, "百度广告不可用"));
        }
    }

    @Override
    void doClick(Context context, View view, Object obj) {
        if (obj instanceof AdvertInfo) {
            AdverInfoManager.getInstance().openWAP(context, (AdvertInfo) obj);
        }
    }
}
