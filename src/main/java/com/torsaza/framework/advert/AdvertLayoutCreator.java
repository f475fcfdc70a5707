/*
 * Builds the reader's advert page in code as a vertical LinearLayout holding a title, an image and
 * a description, coloured from the reading theme, with a click that opens the advert through
 * AdverInfoManager.openWAP. All the work happens in Builder.createLayout, so fillData and
 * withViewSettings must be called before it. build only wraps the view createLayout left, which is
 * null if createLayout was never called or had no activity or advert.
 */
package com.torsaza.framework.advert;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 阅读器广告页的视图：标题、广告图片和说明，颜色和背景随阅读主题；点击打开广告。
 * Built with new Builder().fillData(info).withViewSettings(setting).createLayout(activity).build().
 */
public class AdvertLayoutCreator {
    private final IBaseView mAdView;

    private AdvertLayoutCreator(Builder builder) {
        mAdView = builder.mView;
    }

    /** 广告视图，没有广告或没有 Activity 时为 null */
    public IBaseView getAdView() {
        return mAdView;
    }

    public static class Builder {
        private AdvertInfo mInfo;
        private ViewerSetting mSetting;
        private IBaseView mView;

        public Builder() {
        }

        public Builder fillData(AdvertInfo info) {
            mInfo = info;
            return this;
        }

        public Builder withViewSettings(ViewerSetting setting) {
            mSetting = setting;
            return this;
        }

        public Builder createLayout(final Activity activity) {
            // Without an activity or advert, any view from an earlier call is cleared, so
            // getAdView returns null.
            if (activity == null || mInfo == null) {
                mView = null;
                return this;
            }
            final AdvertInfo info = mInfo;
            AdvertDisplayManager display = AdvertDisplayManager.getInstance();
            // When extractViewSetting gives null, text colours and background keep their defaults.
            AdvertViewSetting viewSetting = display.extractViewSetting(mSetting);
            // 16 dp in pixels for this screen, e.g. 32 px at density 2; it is used for the padding
            // and the image margins.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    activity.getResources().getDisplayMetrics());

            final LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setPadding(pad, pad, pad, pad);

            TextView title = new TextView(activity);
            title.setText(info.getVcFstTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setGravity(Gravity.CENTER);
            root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(true);
            // A bitmap already held by AdvertDisplayManager wins over the URL. The default picture
            // is shown while the URL loads, when it fails, and when there is no URL.
            Bitmap bitmap = display.getCurrentBitmap();
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else if (!StringUtil.isEmpty(info.getVcImgUrl())) {
                // A new xUtils BitmapUtils per layout, which fills the ImageView once the download
                // completes.
                BitmapUtils loader = new BitmapUtils(activity);
                loader.configDefaultLoadingImage(R.drawable.advert_default);
                loader.configDefaultLoadFailedImage(R.drawable.advert_default);
                loader.display(image, info.getVcImgUrl());
            } else {
                image.setImageResource(R.drawable.advert_default);
            }
            LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            imageLp.topMargin = pad;
            imageLp.bottomMargin = pad;
            root.addView(image, imageLp);

            TextView desc = new TextView(activity);
            desc.setText(info.getVcSecTitle());
            desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            root.addView(desc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            if (viewSetting != null) {
                // OR-ing in 0xff000000 sets the alpha byte to full, so a theme colour stored
                // without alpha still draws opaque; the body colour is used as is.
                title.setTextColor(viewSetting.mTitleColor | 0xff000000);
                desc.setTextColor(viewSetting.mFontColor);
                display.setAdViewBackground(viewSetting, root);
            }
            // The listener captures this activity and advert, so the view keeps opening the same
            // advert even if the builder is later reused.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdverInfoManager.getInstance().openWAP(activity, info);
                }
            });
            // Returns the same root on every call.
            mView = new IBaseView() {
                @Override
                public View getView() {
                    return root;
                }
            };
            return this;
        }

        public AdvertLayoutCreator build() {
            return new AdvertLayoutCreator(this);
        }
    }
}
