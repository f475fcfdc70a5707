/*
 * A small replacement for xUtils 2's BitmapDisplayConfig (com.lidroid.xutils), a library no
 * registry serves; written from this project's callers, with only the members they use.
 */
package com.lidroid.xutils.bitmap;

import android.graphics.Bitmap;

/**
 * How BitmapUtils shows an image: the drawables (resource ids, 0 for none) shown while loading
 * and after a failure, and the pixel format the image is decoded to.
 */
public class BitmapDisplayConfig {

    public int loadingImage;
    public int loadFailedImage;
    public Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
}
