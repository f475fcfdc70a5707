/*
 * Loads network images into ImageViews through xUtils BitmapUtils and fades each result in from
 * transparent over 500 ms. display passes a CustomBitmapLoadCallBack, whose success and failure
 * paths both end in fadeInDisplay; on failure it shows the bundled shelf cover image. mContext
 * supplies resources for that fallback.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.torsaza.framework.hd.R;

public class xUtilsImageLoader {
	private Context mContext;
	/**
	 * Created once per loader and reused for every display call.
	 */
	private BitmapUtils bitmapUtils;

	/**
	 * Static and shared, used as the first, empty layer of every fade.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.graphics.Color.TRANSPARENT);

	public xUtilsImageLoader(Context context) {
		mContext = context;
		bitmapUtils = new BitmapUtils(mContext);
		// Sets the library's default failure image; onLoadFailed below also draws the same cover
		// itself.
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.shelf_cover_defalt);
	}

	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		// Two layers: the transparent one and the new bitmap; startTransition cross-fades from
		// layer 0 to layer 1.
		final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] { TRANSPARENT_DRAWABLE, new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}

	/***
	 * 显示网络图片
	 */
	public void display(ImageView imageview, String url) {
		// A new callback per call, so each ImageView gets its own fade.
		bitmapUtils.display(imageview, url, new CustomBitmapLoadCallBack());
	}

	/**
	 * An inner (non-static) class, so it uses the outer mContext and fadeInDisplay.
	 */
	public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {

		@Override
		public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			fadeInDisplay(container, bitmap);
		}

		@Override
		public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
			// The cast assumes the cover resource decodes to a BitmapDrawable.
			Bitmap bitmap = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.shelf_cover_defalt)).getBitmap();
			fadeInDisplay(container, bitmap);

		}

		/**
		 * Progress updates are ignored; nothing is shown until the load completes or fails.
		 */
		@Override
		public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long current, long total) {
		}
	}
}
