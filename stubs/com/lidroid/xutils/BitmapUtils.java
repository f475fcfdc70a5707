/*
 * A small replacement for xUtils 2's BitmapUtils (com.lidroid.xutils), a library no registry
 * serves; written from this project's callers, with only the members they use. Images are read
 * off the main thread (from http(s) URLs or file paths) and kept in a memory cache.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decoded bitmaps are kept in memory only. The xUtils BitmapUtils also keeps a disk cache by
 * default, so here each new process reads every image again from its URL or file.
 */
public class BitmapUtils {

    private static final int TIMEOUT = 1000 * 15;
    private static final long LOADING_INTERVAL = 500;

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "xUtils-bitmap");
        thread.setDaemon(true);
        return thread;
    });

    /** Decoded bitmaps, shared by every instance, sized to an eighth of the heap. */
    private static final LruCache<String, Bitmap> MEMORY_CACHE =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    /**
     * The uri each view was last asked to show, so that a late answer for an earlier uri (a reused
     * list row) is dropped. Used on the main thread only.
     */
    private static final Map<View, String> CURRENT_URI = new WeakHashMap<View, String>();

    private final Context context;
    private final BitmapDisplayConfig defaultDisplayConfig = new BitmapDisplayConfig();

    public BitmapUtils(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public BitmapUtils configDefaultLoadingImage(int resId) {
        defaultDisplayConfig.loadingImage = resId;
        return this;
    }

    public BitmapUtils configDefaultLoadFailedImage(int resId) {
        defaultDisplayConfig.loadFailedImage = resId;
        return this;
    }

    public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
        defaultDisplayConfig.bitmapConfig = config;
        return this;
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, new DefaultBitmapLoadCallBack<T>());
    }

    /** Call on the main thread; callBack hears the outcome there too. */
    public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
        final BitmapDisplayConfig config = new BitmapDisplayConfig();
        config.loadingImage = defaultDisplayConfig.loadingImage;
        config.loadFailedImage = defaultDisplayConfig.loadFailedImage;
        config.bitmapConfig = defaultDisplayConfig.bitmapConfig;
        CURRENT_URI.put(container, uri);
        if (uri == null || uri.length() == 0) {
            callBack.onLoadFailed(container, uri, drawableOf(config.loadFailedImage));
            return;
        }
        final String key = uri + "#" + config.bitmapConfig;
        Bitmap cached = MEMORY_CACHE.get(key);
        if (cached != null) {
            callBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
            return;
        }
        Drawable loading = drawableOf(config.loadingImage);
        if (loading != null) {
            if (container instanceof ImageView) {
                ((ImageView) container).setImageDrawable(loading);
            } else {
                container.setBackground(loading);
            }
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                byte[] data = read(uri, handler, container, config, callBack);
                bitmap = decode(data, config.bitmapConfig, metrics.widthPixels, metrics.heightPixels);
            } catch (Exception e) {
                // Reported below as a failed load.
            }
            final Bitmap result = bitmap;
            if (result != null) {
                MEMORY_CACHE.put(key, result);
            }
            handler.post(() -> {
                if (!uri.equals(CURRENT_URI.get(container))) {
                    return;
                }
                if (result != null) {
                    callBack.onLoadCompleted(container, uri, result, config, BitmapLoadFrom.URI);
                } else {
                    callBack.onLoadFailed(container, uri, drawableOf(config.loadFailedImage));
                }
            });
        });
    }

    private Drawable drawableOf(int resId) {
        return resId == 0 ? null : context.getResources().getDrawable(resId);
    }

    /** The bytes of an http(s) URL (reporting progress) or of a file path / file:// URI. */
    private static <T extends View> byte[] read(final String uri, Handler handler, final T container,
            final BitmapDisplayConfig config, final BitmapLoadCallBack<T> callBack) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            try {
                int code = conn.getResponseCode();
                if (code >= 300) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                final long total = conn.getContentLengthLong();
                InputStream in = conn.getInputStream();
                try {
                    byte[] buffer = new byte[4096];
                    long lastReport = 0;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= LOADING_INTERVAL) {
                            lastReport = now;
                            final long current = out.size();
                            handler.post(() -> callBack.onLoading(container, uri, config, total, current));
                        }
                    }
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        } else {
            String path = uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
        }
        return out.toByteArray();
    }

    /** Decodes, halving the size while the image stays at least as large as the screen. Null if not an image. */
    private static Bitmap decode(byte[] data, Bitmap.Config bitmapConfig, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0 && options.outWidth / (sampleSize * 2) >= maxWidth
                && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = bitmapConfig;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
