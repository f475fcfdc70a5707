/*
 * Decodes image files and resources into Bitmaps at reduced size or memory, and uploads a Bitmap
 * as a JPEG in a multipart POST. Decoding first reads only the bounds, then calculateInSampleSize
 * picks a power-of-two sample size before the real decode. uploadImage compresses on the caller's
 * thread and runs post on a new thread. It hands the parsed JSON result, or a failure, back to the
 * callback through a main-looper Handler, so success and failure callbacks both run on the main
 * thread.
 */
package com.torsaza.framework.os.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片的解码和上传
 */
public class ImageUtil {

    /**
     * Connect and read timeout for the upload, in milliseconds (30 s).
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * 按需要的宽高缩小采样解码图片文件，文件不存在或不是图片时为 null
     */
    public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels. A missing or
        // undecodable file leaves them non-positive, which returns null below.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inSampleSize = calculateInSampleSize(opts.outWidth, opts.outHeight, reqWidth, reqHeight);
        // The second pass decodes the pixels, shrunk by the chosen sample size.
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * 以屏幕大小为上限解码图片文件
     */
    public static Bitmap decodeNormalBitmapFromFile(Context context, String path) {
        // The screen's pixel size is the target, so each dimension stays at least screen-sized
        // when the source is large enough.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return decodeBitmapFromFile(path, dm.widthPixels, dm.heightPixels);
    }

    /**
     * 以较省内存的 RGB_565 读取图片资源
     */
    public static Bitmap readBitMap(Resources res, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and has no alpha channel.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream is = res.openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, opts);
        } finally {
            // A failure to close is ignored, so the decode result is returned either way.
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 在后台以 multipart/form-data（字段 "file"，JPEG）把图片上传到 url。
     * 回答为 JSON 数组时在主线程以该数组调用 callback.onFinished；失败时调用 callback.onFailed。
     */
    public static void uploadImage(Context context, final Bitmap bitmap, final String url,
            final NBSApiCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Invalid input still reports failure through the handler, on the main thread, rather than
        // from inside this call.
        if (bitmap == null || url == null || url.length() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailed(NBSError.fromErrCode(0));
                    }
                }
            });
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compression at quality 85 happens on the calling thread before the worker starts. The
        // worker only needs the resulting bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        final byte[] data = jpeg.toByteArray();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray answer = null;
                // Any exception from the connection, the I/O or JSON parsing becomes a null
                // result, which is reported through onFailed.
                try {
                    answer = post(url, data);
                } catch (Exception e) {
                    answer = null;
                }
                // answer is reassigned above, so the inner Runnable needs this final copy.
                final JSONArray result = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (result != null) {
                            callback.onFinished(result);
                        } else {
                            callback.onFailed(NBSError.fromErrCode(0));
                        }
                    }
                });
            }
        }, "image-upload").start();
    }

    private static JSONArray post(String url, byte[] jpeg) throws Exception {
        String boundary = "----torsaza" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "com.torsaza.framework");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            // Multipart body: the opening boundary line, part headers naming the field "file" as
            // image/jpeg, a blank line, the raw JPEG bytes, then the closing boundary ending in
            // "--".
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            out.write(jpeg);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Any status other than 200 counts as failure (null).
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            String text = body.toString("UTF-8").trim();
            // A JSON array is returned as is. A single object is wrapped in a one-element array,
            // so "{\"id\":1}" becomes [{"id":1}]. Any other text gives null.
            if (text.startsWith("[")) {
                return new JSONArray(text);
            }
            if (text.startsWith("{")) {
                return new JSONArray().put(new JSONObject(text));
            }
            return null;
        } finally {
            // disconnect runs on every exit, including the early null returns and thrown
            // exceptions.
            conn.disconnect();
        }
    }

    /**
     * Returns the largest power of two that keeps both dimensions at or above the requested size.
     * Example: 1000x800 with request 200x200: 2 gives 500x400, accepted; 4 gives 250x200,
     * accepted; 8 gives 125, below 200, so the result is 4.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        // A non-positive requested size means no scaling.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }
}
