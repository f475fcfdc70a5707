/*
 * Fetches single chapters of an online book and keeps them as per-user .koc files, reusing an
 * existing file when its header matches the book and chapter. startCache snapshots the current
 * OnlineResource under the instance lock, does all network and disk work on a new thread, and
 * posts the outcome to the main looper. A cache miss takes two requests: the book-store API yields
 * a download address, which may arrive as a redirect or as the response body, and that address is
 * then fetched for the content. The file is written under a temporary name and renamed into place,
 * and only then is the item stored back into the OnlineResource.
 */
package com.torsaza.framework.os.android.util;

import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.file.format.online.KOCResourceSerializer;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 在线书单章的缓存：从服务器取章节内容，写成本机的单章缓存文件（.koc），再交给阅读器。
 * 文件位于 "<在线缓存目录>/<用户>/<书名>/<书名>_<index + 1>.koc"，文件头带本机的 DRM 密钥。
 */
public class CacheManager {

    private static final String TAG = "CacheManager";
    private static final int TIMEOUT = 30 * 1000;

    /**
     * Created lazily; getInstance is synchronized so concurrent first calls share one object.
     */
    private static CacheManager instance;

    /**
     * Bound to the main looper so callbacks reach the UI thread whatever thread called startCache.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnlineResource onlineResource;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * 设置要缓存的书
     */
    public synchronized void setOnlineResouce(OnlineResource res) {
        this.onlineResource = res;
    }

    /** 最近缓存的书，阅读器打开同名的书时用它 */
    public synchronized OnlineResource getOnlineResouce() {
        return onlineResource;
    }

    /**
     * 在后台缓存第 index 章（从 0 开始）。已有本机写成的缓存时直接读出；否则下载后写入缓存。
     * 成功时在主线程以下载状态为 2 的 OnlineResourceItem 调用 callback.onFinished，
     * 失败（没有设置书、章节未知、未登录、下载或写文件失败）时调用 callback.onFailed。
     */
    public void startCache(final long index, final NBSApiCallback callback) {
        final OnlineResource res;
        synchronized (this) {
            // Read under the lock once, so a later setOnlineResouce does not change which book a
            // running job works on.
            res = onlineResource;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                OnlineResourceItem item = null;
                try {
                    item = cache(res, index);
                } catch (Exception e) {
                    MLog.d(TAG, "cache chapter " + index + " failed: " + e);
                    // Any exception, including IOException from download or writeKoc, ends as a
                    // null result and thus onFailed with error code 0.
                    item = null;
                }
                final OnlineResourceItem result = item;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the chapter is still cached; only the report is
                        // skipped.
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
        }, "chapter-cache").start();
    }

    private OnlineResourceItem cache(OnlineResource res, long index) throws IOException {
        // ApplicationInfo.nbsApi is needed both for the user name and for the download address.
        if (res == null || index < 0 || ApplicationInfo.nbsApi == null) {
            return null;
        }
        OnlineResourceItem item = res.getItem(index);
        String userName = ApplicationInfo.nbsApi.getUserName();
        if (item == null || item.id == null || StringUtil.isEmpty(userName)) {
            return null;
        }
        // E.g. index 0 of a book named "A" maps to "A_1.koc"; the directory depends on both the
        // user and the book name.
        File kocFile = getKocFile(userName, res.name, index);

        // 已有缓存：只用本机写成、书和章节都相符的
        if (kocFile.isFile() && kocFile.length() > 0) {
            KOCResourceSerializer koc = new KOCResourceSerializer();
            KOCHeader header = koc.readHeader(kocFile);
            if (header != null && header.isRange(res.id, index)) {
                OnlineResourceItem cached = koc.readItem(kocFile, index);
                // A file whose header or state does not match falls through and is downloaded and
                // overwritten.
                if (cached != null && cached.getDownLoadState() == OnlineResourceItem.DOWNLOADED) {
                    res.setItem(cached);
                    return cached;
                }
            }
        }

        byte[] content = download(res.id, item, index);
        if (content == null) {
            return null;
        }
        // Order matters: if writeKoc throws, res is not updated and startCache reports failure,
        // even though item already holds the content.
        item.setCache(content);
        writeKoc(kocFile, userName, res.id, item);
        res.setItem(item);
        return item;
    }

    // 先向书城取章节的下载地址，再下载内容
    private byte[] download(String bookId, OnlineResourceItem item, long index) throws IOException {
        NBSBookVolume vol = new NBSBookVolume();
        vol.id = item.id;
        vol.index = (int) index;
        vol.name = item.title;
        vol.purchaseType = item.purchaseType;
        String url = ApplicationInfo.nbsApi.getDownloadUrl("pst=completed", vol);
        if (url == null) {
            return null;
        }
        // E.g. index 4 sends oid=5, and URLEncoder turns a space in the book id into '+'.
        if (bookId != null) {
            // 章节 id 未知（"0"，如外部链接打开的章节）时，书城按书号和章节序号（从 1 开始）找章节
            url += "&bid=" + URLEncoder.encode(bookId, "UTF-8") + "&oid=" + (index + 1);
        }
        HttpURLConnection conn = open(url);
        // Redirects are not followed here, so a 3xx answer's Location header is taken as the
        // content address instead of being fetched.
        conn.setInstanceFollowRedirects(false);
        String cdnUrl;
        try {
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                cdnUrl = conn.getHeaderField("Location");
            } else if (code == HttpURLConnection.HTTP_OK) {
                byte[] answer = readAll(URLHelper.getInputStream(conn));
                // A 200 answer carries the address as text, decoded with the response charset or
                // UTF-8 by default.
                cdnUrl = new String(answer, URLHelper.getEncoding(conn, "UTF-8"));
            } else {
                return null;
            }
        } finally {
            // Runs in finally so the first connection is released even on the early return for
            // other status codes.
            conn.disconnect();
        }
        cdnUrl = URLHelper.getBookDownloadCdnUrl(cdnUrl);
        if (cdnUrl == null) {
            return null;
        }
        // This second request keeps the default redirect behaviour; any status but 200 gives null.
        conn = open(cdnUrl);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readAll(URLHelper.getInputStream(conn));
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestProperty("User-Agent", "com.torsaza.framework");
        return conn;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads until read signals end-of-stream; the stream is closed in finally even when
            // reading throws.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static File getKocFile(String userName, String bookName, long index) {
        StorageService.getOnlineCacheDir();
        String dir = StorageService.getOnlineSingleChapterCacheDir(ApplicationInfo.appContext, userName, bookName);
        return new File(dir, bookName + "_" + (index + 1) + ".koc");
    }

    // 先写临时文件再改名，写到一半失败时不留下残缺的缓存
    private static void writeKoc(File kocFile, String userName, String bookId, OnlineResourceItem item)
            throws IOException {
        File dir = kocFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File tmp = new File(kocFile.getPath() + ".tmp");
        // false truncates any temporary file left by an earlier failed write.
        OutputStream os = new FileOutputStream(tmp, false);
        try {
            KOCResourceSerializer koc = new KOCResourceSerializer();
            koc.writeHeader(os, userName, bookId, Integer.toString(item.index));
            koc.writeItem(os, item);
        } finally {
            os.close();
        }
        // The old file is deleted first because File.renameTo is not guaranteed to replace an
        // existing target; on failure the temporary file is removed too.
        if (kocFile.exists() && !kocFile.delete()) {
            tmp.delete();
            throw new IOException("cannot replace " + kocFile);
        }
        if (!tmp.renameTo(kocFile)) {
            tmp.delete();
            throw new IOException("cannot rename " + tmp);
        }
    }
}
