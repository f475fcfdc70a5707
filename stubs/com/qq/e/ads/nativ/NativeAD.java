/*
 * A stand-in for Tencent GDT's NativeAD (com.qq.e, the GDT ads SDK, a vendor download that is not
 * rebuilt here). There is no ad server to ask, so loadAD never fills an ad: it reports onNoAD with
 * an AdError, on the main thread like the SDK's own callbacks.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * Loads native ads for one ad position and reports the result to its listener.
 */
public class NativeAD {

    /** The SDK's code for a request that no ad filled. */
    private static final int NO_AD_ERROR_CODE = 5004;

    public interface NativeAdListener {

        void onADLoaded(List<NativeADDataRef> list);

        void onNoAD(AdError adError);

        void onADStatusChanged(NativeADDataRef nativeADDataRef);

        void onADError(NativeADDataRef nativeADDataRef, AdError adError);
    }

    private final String appId;
    private final String posId;
    private final NativeAdListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * Asks for count ads; the answer is always onNoAD, posted to the main thread.
     */
    public void loadAD(int count) {
        final AdError error = new AdError(NO_AD_ERROR_CODE,
                "no ad for app " + appId + ", position " + posId + " (" + count + " asked): GDT is not available");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAD(error);
                }
            }
        });
    }
}
