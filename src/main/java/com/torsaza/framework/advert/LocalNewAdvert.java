/*
 * When given an advert, publishes that single advert as this type's data and reports it to the
 * callback synchronously. Without one it loads from NBS, as the base class does. Clicks open the
 * advert through openWAP.
 */
package com.torsaza.framework.advert;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用自己的广告：数据就是 NBS 下发的广告本身，点击打开其页面或下载。
 */
public class LocalNewAdvert extends Advert {

    public LocalNewAdvert(int adType) {
        super(adType);
    }

    @Override
    public void sendGetAdvertRequest(Activity activity, AdvertInfo info, NBSApiCallback callback) {
        mContext = activity;
        if (info == null) {
            super.sendGetAdvertRequest(activity, null, callback);
            return;
        }
        // Replaces any earlier data of this type with just this advert.
        List<AdvertInfo> data = new ArrayList<AdvertInfo>();
        data.add(info);
        setAdvertData(data);
        if (callback != null) {
            callback.onFinished(data);
        }
    }

    @Override
    void doClick(Context context, View view, Object obj) {
        if (obj instanceof AdvertInfo) {
            AdverInfoManager.getInstance().openWAP(context, (AdvertInfo) obj);
        }
    }
}
