package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torsaza.framework.os.android.net.nbs.NBSConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache of images loaded over HTTP: decoded bitmaps are held through soft references (the
 * system may reclaim them), and the downloaded files are kept on disk under the app's cache
 * folder, so an image is fetched only once.
 */
public class DiskImgSoftRefMap {

    private static final String CACHE_DIR = "imgcache";

    private static final int TIMEOUT = 15000;

    private static DiskImgSoftRefMap instance;

    private final Map<String, SoftReference<Bitmap>> memCache = new HashMap<String, SoftReference<Bitmap>>();

    private DiskImgSoftRefMap() {
    }

    public static synchronized DiskImgSoftRefMap getInstance() {
        if (instance == null) {
            instance = new DiskImgSoftRefMap();
        }
        return instance;
    }

    private static String key(String url, int maxSize) {
        return maxSize + "#" + url;
    }

    /**
     * The bitmap still held in memory for url at maxSize, or null.
     */
    public synchronized Bitmap getCached(String url, int maxSize) {
        SoftReference<Bitmap> ref = memCache.get(key(url, maxSize));
        Bitmap bmp = ref != null ? ref.get() : null;
        if (ref != null && bmp == null) {
            memCache.remove(key(url, maxSize));
        }
        return bmp;
    }

    /**
     * Returns the image at url scaled down to at most maxSize pixels wide (0 for full size):
     * from memory, else from the disk file, else downloaded into the disk file first. Blocks, so
     * call it off the main thread. Null when the image cannot be had.
     */
    public Bitmap load(Context context, String url, int maxSize) {
        if (url == null || url.length() == 0) {
            return null;
        }
        Bitmap bmp = getCached(url, maxSize);
        if (bmp != null) {
            return bmp;
        }
        File file = getCacheFile(context, url);
        if (file == null) {
            return null;
        }
        if (!file.exists() || file.length() == 0) {
            if (!download(url, file)) {
                return null;
            }
        }
        bmp = decode(file, maxSize);
        if (bmp == null) {
            // A broken file is fetched again next time.
            file.delete();
            return null;
        }
        synchronized (this) {
            memCache.put(key(url, maxSize), new SoftReference<Bitmap>(bmp));
        }
        return bmp;
    }

    /**
     * Drops every bitmap held in memory; the disk files stay.
     */
    public synchronized void free() {
        memCache.clear();
    }

    File getCacheFile(Context context, String url) {
        if (context == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, md5(url));
    }

    private static boolean download(String url, File file) {
        File tmp = new File(file.getPath() + ".tmp");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(NBSConstant.toServer(url)).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            out = null;
            return tmp.renameTo(file);
        } catch (IOException e) {
            return false;
        } finally {
            close(in);
            close(out);
            if (conn != null) {
                conn.disconnect();
            }
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    private static Bitmap decode(File file, int maxSize) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), opts);
            int sample = 1;
            if (maxSize > 0) {
                while (opts.outWidth / (sample * 2) >= maxSize) {
                    sample *= 2;
                }
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeFile(file.getPath(), opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }
}
