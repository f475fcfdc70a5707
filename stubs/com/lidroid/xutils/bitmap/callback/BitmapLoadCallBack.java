/*
 * A small replacement for xUtils 2's BitmapLoadCallBack (com.lidroid.xutils), a library no
 * registry serves; written from this project's callers, with only the members they use.
 */
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/**
 * Told by BitmapUtils, on the main thread, how loading an image into container goes. The
 * callback itself puts the bitmap (or the failure drawable) on the view.
 */
public abstract class BitmapLoadCallBack<T extends View> {

    /** Progress of a download, in bytes; total is -1 when the server does not say. */
    public void onLoading(T container, String uri, BitmapDisplayConfig config, long total, long current) {
    }

    public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
            BitmapLoadFrom from);

    /** drawable is the configured load-failed image, or null when none is set. */
    public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
