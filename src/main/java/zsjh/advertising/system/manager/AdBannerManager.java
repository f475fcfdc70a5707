/*
 * Fills a host RelativeLayout with one banner ad, taken from the GDT native SDK when mAdChannels
 * is 1 and otherwise from the banner list that AdManager.init downloaded. On the server path,
 * setBannerConfigure picks an ad, draws its image as the layout background, reports a display once
 * the image is ready and handles clicks itself. On the GDT path it inflates gdt_item_banner,
 * requests one native ad and fills that view in onADLoaded. Results reach the host through
 * AdBannerListener. The server path reads the static mBannerAdList, so it has ads only after some
 * init call has filled that list.
 */
package zsjh.advertising.system.manager;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.List;

import zsjh.advertising.system.R;
import zsjh.advertising.system.interfaces.AdBannerListener;
import zsjh.advertising.system.model.AdInfoBean;

/**
 * 广告管理类
 */
public class AdBannerManager extends AdManager implements NativeAD.NativeAdListener {
    private final String TAG = "AdBannerManager";

    private Context context;

    private NativeAD nativeAD;

    private AdBannerListener mBannerListener;

    private AdInfoBean mBannerAd;

    /**
     * Position of the chosen ad in mBannerAdList; it is 0 when the list holds one ad.
     */
    private int index = 0;

    //广点通
    private RelativeLayout mBannerLayout;
    private NativeADDataRef adItem;
    private View mGDTView;
    private ImageView mGDTLogo;
    private TextView mGDTTitle;
    private TextView mGDTInto;

    public AdBannerManager(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Starts the download of ads and returns at once, so the lists are not yet filled when this
     * returns.
     */
    public AdBannerManager initAd() {
        init();
        return this;
    }


    public AdBannerManager setBannerConfigure(AdBannerListener bannerListener, RelativeLayout bannerLayout) {
        this.mBannerListener = bannerListener;
        this.mBannerLayout = bannerLayout;

        if (mAdChannels == 1) {
            mGDTView = LayoutInflater.from(context).inflate(R.layout.gdt_item_banner, mBannerLayout, false);

            mGDTLogo = (ImageView) mGDTView.findViewById(R.id.gdt_banner_logo);
            mGDTTitle = (TextView) mGDTView.findViewById(R.id.gdt_banner_title);
            mGDTInto = (TextView) mGDTView.findViewById(R.id.gdt_banner_intro);

            // A GDT app id of eight characters or fewer counts as not configured and is reported
            // as a failure without calling the SDK.
            if (GDT_APP_ID.length()>8){
                nativeAD = new NativeAD(context, GDT_APP_ID, GDT_NATIVE_AD_ID, this);
                nativeAD.loadAD(1);
            }else {
                mBannerListener.onAdFailed("GDT Error！");
            }
        } else {
            // With two or more ads, produceAd picks one by weight; with none, the listener gets
            // onAdFailed and no click handler is set.
            if (mBannerAdList.size() > 1) {
                index = produceAd(mBannerAdList);
            } else if (mBannerAdList.size() == 1) {
                index = 0;
            } else {
                mBannerListener.onAdFailed("没有获取到Banner数据！");
                return this;
            }
            mBannerAd = mBannerAdList.get(index);
            Glide.with(context.getApplicationContext()).load(mBannerAd.getAdImgPath()).centerCrop().into(new ViewTarget<View, GlideDrawable>(mBannerLayout) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    // The image becomes the background of the host layout itself, not the content
                    // of a child view.
                    view.setBackground(resource.getCurrent());
                    // The display report (type 2) and onAdDisplay fire only after the image has
                    // loaded; onAdDisplay gets null because the ad is drawn into the host's own
                    // layout.
                    report(2, mBannerAd.getAdId());
                    mBannerListener.onAdDisplay(null);
                }
            });
            mBannerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 11 opens the link in WebAdActivity; any other type treats the URL as an
                    // app download.
                    if (mBannerAd.getAdType() == 11) {
                        enterAd(mBannerAd.getDownloadUrl());
                    } else {
                        downloadApp(mBannerAd.getAdAppName(), mBannerAd.getDownloadUrl());
                    }
                    report(1, mBannerAd.getAdId());
                    mBannerListener.onAdClick();
                }
            });
        }
        return this;
    }

    @Override
    public void onADLoaded(List<NativeADDataRef> list) {
        if (list.size() > 0) {
            adItem = list.get(0);

            // The inflated view goes to the host before its texts and icon are set; onExposured
            // registers the impression for that view with the SDK.
            mBannerListener.onAdDisplay(mGDTView);
            adItem.onExposured(mGDTView);

            Glide.with(context).load(adItem.getIconUrl()).into(new ViewTarget<View, GlideDrawable>(mGDTLogo) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    view.setBackground(resource.getCurrent());
                    view.setBackground(resource);
                    // Clears the static OnSpreadListener that all managers share, so later init
                    // results are no longer passed to whoever set it.
                    setSpreadListener(null);
                }
            });

            mGDTTitle.setText(adItem.getTitle());
            mGDTInto.setText(adItem.getDesc());
            Log.e(TAG, "33333");
            // Clicks are handed to the SDK item; this path makes no report call of its own.
            mGDTView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adItem.onClicked(mGDTView);
                }
            });
        } else {
            if (mBannerListener != null) {
                mBannerListener.onAdFailed("GDT Error");
            }
        }
    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

    }

    @Override
    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
        Log.e(TAG, "2222222");
        if (mBannerListener != null) {
            mBannerListener.onAdFailed("GDT Error");
        }
    }

    /**
     * Both SDK error callbacks end in the same onAdFailed message, and each checks that a listener
     * is set.
     */
    @Override
    public void onNoAD(AdError adError) {
        Log.e(TAG, "1111");
        if (mBannerListener != null) {
            mBannerListener.onAdFailed("GDT Error");
        }
    }
}
