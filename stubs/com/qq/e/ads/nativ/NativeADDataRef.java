/*
 * A stand-in for Tencent GDT's NativeADDataRef (com.qq.e, the GDT ads SDK, a vendor download that
 * is not rebuilt here): one loaded native ad. The stand-in NativeAD never fills an ad, so nothing
 * implements it.
 */
package com.qq.e.ads.nativ;

import android.view.View;

/**
 * One native ad: its texts and images, and the exposure and click reports.
 */
public interface NativeADDataRef {

    String getIconUrl();

    String getTitle();

    String getDesc();

    String getImgUrl();

    void onExposured(View view);

    void onClicked(View view);
}
