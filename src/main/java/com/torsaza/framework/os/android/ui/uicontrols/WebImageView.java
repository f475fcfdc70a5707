package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An ImageView that shows an image loaded over HTTP (book covers). Images come through
 * DiskImgSoftRefMap, so each is downloaded once and kept on disk; until it arrives the view keeps
 * what it shows. A view reused for another url drops the result of the earlier one.
 */
public class WebImageView extends ImageView {

    private static final ExecutorService loader = Executors.newFixedThreadPool(3);

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String imageUrl;

    private boolean showingUrlImage;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads url, scaled down to at most maxSize pixels wide, and shows it when it arrives.
     */
    public void setImageUrl(final String url, final int maxSize) {
        imageUrl = url;
        if (url == null || url.length() == 0) {
            return;
        }
        final DiskImgSoftRefMap cache = DiskImgSoftRefMap.getInstance();
        Bitmap cached = cache.getCached(url, maxSize);
        if (cached != null) {
            showUrlImage(cached);
            return;
        }
        final Context appContext = getContext().getApplicationContext() != null
                ? getContext().getApplicationContext() : getContext();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = cache.load(appContext, url, maxSize);
                if (bmp != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(imageUrl)) {
                                showUrlImage(bmp);
                            }
                        }
                    });
                }
            }
        });
    }

    private void showUrlImage(Bitmap bmp) {
        showingUrlImage = true;
        try {
            setImageBitmap(bmp);
        } finally {
            showingUrlImage = false;
        }
    }

    /**
     * An image set directly replaces the url: a load still under way is then not shown.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!showingUrlImage) {
            imageUrl = null;
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        imageUrl = null;
        super.setImageResource(resId);
    }
}
