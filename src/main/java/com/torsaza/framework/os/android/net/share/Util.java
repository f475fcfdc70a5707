/*
 * Offers static helpers for sharing: encode a Bitmap as PNG bytes, and fetch the whole body of a
 * URL synchronously over HttpURLConnection.
 */
package com.torsaza.framework.os.android.net.share;

import android.graphics.Bitmap;

import com.torsaza.framework.os.android.net.nbs.NBSConstant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 分享用的小工具：图片转字节、下载网络文件
 */
public class Util {

    /**
     * The same 15-second limit applies to connecting and to each read.
     */
    private static final int TIMEOUT = 15 * 1000;

    /**
     * 图片压缩为 PNG 字节
     *
     * @param needRecycle true 时压缩后回收图片
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        // After a recycle the caller must not draw or reuse the bitmap. The returned bytes are
        // already complete.
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }

    /**
     * 下载网址的内容（在调用的线程上进行）。占位主机按设置指向本机服务器。
     *
     * @return 内容；网址为空、请求失败或服务器回答错误时为 null
     */
    public static byte[] getHtmlByteArray(String url) {
        // A null or empty URL returns null without opening a connection.
        if (url == null || url.length() == 0) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(NBSConstant.toServer(url)).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status other than 200 yields null, even if the server sent a body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // The body is read in 8 KB chunks until the end of the stream.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            // disconnect runs on every exit path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
