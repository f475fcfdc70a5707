/*
 * A small replacement for xUtils 2's HttpUtils (com.lidroid.xutils), a library no registry
 * serves; written from this project's callers, with only the members they use. Requests go out
 * through HttpURLConnection on a background pool; the callbacks run on the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.RFC6265LaxSpec;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request that fails is reported to the caller at once and is not retried. The xUtils HttpUtils,
 * which sends through Apache HttpClient, retries a failing request a few times by default.
 */
public class HttpUtils {

    private static final int DEFAULT_CONN_TIMEOUT = 1000 * 15;
    private static final long DEFAULT_CACHE_EXPIRY = 1000 * 60;
    private static final long LOADING_INTERVAL = 500;
    private static final int MAX_REDIRECTS = 10;

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "xUtils-http");
        thread.setDaemon(true);
        return thread;
    });
    private static final CookieSpec COOKIE_SPEC = new RFC6265LaxSpec();

    /** GET answers by URL, shared by every instance as in xUtils; kept for the expiry set when stored. */
    private static final Map<String, Object[]> HTTP_CACHE = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
            return size() > 100;
        }
    };

    private final int connTimeout;
    private long currentCacheExpiry = DEFAULT_CACHE_EXPIRY;
    private CookieStore cookieStore;
    private DefaultHttpClient httpClient;

    public HttpUtils() {
        this(DEFAULT_CONN_TIMEOUT);
    }

    /** connTimeout (ms) bounds both connecting and each read. */
    public HttpUtils(int connTimeout) {
        this.connTimeout = connTimeout;
    }

    /** How long later GET answers are kept; 0 turns the cache off for this instance. */
    public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
        this.currentCacheExpiry = currRequestExpiry;
        return this;
    }

    /** The store whose cookies go out with each request and which keeps the cookies set in reply. */
    public HttpUtils configCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
        return this;
    }

    /**
     * A DefaultHttpClient that only holds a cookie store: when no store is configured, its store
     * is the one used. Requests never go through it.
     */
    public synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new DefaultHttpClient();
        }
        return httpClient;
    }

    public <T> void send(HttpMethod method, String url, RequestCallBack<T> callBack) {
        send(method, url, null, callBack);
    }

    /** Sends in the background; callBack gets the body text as its result. */
    public <T> void send(final HttpMethod method, String url, RequestParams params, final RequestCallBack<T> callBack) {
        final String requestUrl = buildUrl(url, params);
        final CookieStore store = currentCookieStore();
        final long expiry = currentCacheExpiry;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(callBack::onStart);
        EXECUTOR.execute(() -> {
            try {
                String body = method == HttpMethod.GET ? getCached(requestUrl) : null;
                if (body == null) {
                    HttpURLConnection conn = connect(method, requestUrl, store, 0);
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        readBody(conn, out, conn.getContentLengthLong(), 0, handler, callBack);
                        body = new String(out.toByteArray(), charsetOf(conn));
                    } finally {
                        conn.disconnect();
                    }
                    if (method == HttpMethod.GET) {
                        putCached(requestUrl, body, expiry);
                    }
                }
                @SuppressWarnings("unchecked")
                final ResponseInfo<T> info = new ResponseInfo<T>((T) body);
                handler.post(() -> callBack.onSuccess(info));
            } catch (Exception e) {
                postFailure(handler, callBack, e);
            }
        });
    }

    /** Sends on the calling thread. A status of 300 or more throws, with that status as its code. */
    public ResponseStream sendSync(HttpMethod method, String url, RequestParams params) throws HttpException {
        String requestUrl = buildUrl(url, params);
        String cached = method == HttpMethod.GET ? getCached(requestUrl) : null;
        if (cached != null) {
            return new ResponseStream(HttpURLConnection.HTTP_OK, cached);
        }
        try {
            HttpURLConnection conn = connect(method, requestUrl, currentCookieStore(), 0);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                readBody(conn, out, conn.getContentLengthLong(), 0, null, null);
                String body = new String(out.toByteArray(), charsetOf(conn));
                if (method == HttpMethod.GET) {
                    putCached(requestUrl, body, currentCacheExpiry);
                }
                return new ResponseStream(conn.getResponseCode(), body);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }

    public void download(String url, String target, boolean autoResume, RequestCallBack<File> callBack) {
        download(url, target, autoResume, false, callBack);
    }

    /**
     * GETs url into the file target. autoResume asks only for the missing tail of an existing
     * file; autoRename renames the file to the name in the reply's Content-Disposition.
     */
    public void download(final String url, final String target, final boolean autoResume, final boolean autoRename,
            final RequestCallBack<File> callBack) {
        final CookieStore store = currentCookieStore();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(callBack::onStart);
        EXECUTOR.execute(() -> {
            try {
                File file = new File(target);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                long start = autoResume && file.isFile() ? file.length() : 0;
                HttpURLConnection conn = connect(HttpMethod.GET, url, store, start);
                try {
                    boolean append = start > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                    long current = append ? start : 0;
                    long length = conn.getContentLengthLong();
                    OutputStream out = new FileOutputStream(file, append);
                    try {
                        readBody(conn, out, length < 0 ? -1 : length + current, current, handler, callBack);
                    } finally {
                        out.close();
                    }
                    if (autoRename) {
                        file = renameFromResponse(file, conn);
                    }
                } finally {
                    conn.disconnect();
                }
                final ResponseInfo<File> info = new ResponseInfo<File>(file);
                handler.post(() -> callBack.onSuccess(info));
            } catch (Exception e) {
                postFailure(handler, callBack, e);
            }
        });
    }

    private CookieStore currentCookieStore() {
        return cookieStore != null ? cookieStore : ((DefaultHttpClient) getHttpClient()).getCookieStore();
    }

    private static String buildUrl(String url, RequestParams params) {
        String query = params == null ? "" : params.toQueryString();
        if (query.length() == 0) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
    }

    /**
     * Opens the request, following redirects by hand (as GET) so that cookies set on the way are
     * kept. A final status of 300 or more throws HttpException.
     */
    private HttpURLConnection connect(HttpMethod method, String url, CookieStore store, long rangeStart)
            throws IOException, HttpException {
        URL target = new URL(url);
        for (int redirects = 0;; redirects++) {
            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(connTimeout);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method.name());
            addCookies(conn, target, store);
            if (rangeStart > 0) {
                conn.setRequestProperty("Range", "bytes=" + rangeStart + "-");
            }
            if (method == HttpMethod.POST) {
                // An empty form body, so the request carries Content-Length: 0.
                conn.setDoOutput(true);
                conn.getOutputStream().close();
            }
            int code = conn.getResponseCode();
            saveCookies(conn, target, store);
            String location = conn.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                conn.disconnect();
                target = new URL(target, location);
                method = HttpMethod.GET;
                continue;
            }
            if (code >= 300) {
                String message = code == 416 ? "maybe the file has downloaded completely" : conn.getResponseMessage();
                conn.disconnect();
                throw new HttpException(code, message);
            }
            return conn;
        }
    }

    private static CookieOrigin originOf(URL url) {
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        String path = url.getPath().length() == 0 ? "/" : url.getPath();
        return new CookieOrigin(url.getHost(), port, path, "https".equalsIgnoreCase(url.getProtocol()));
    }

    private static void addCookies(HttpURLConnection conn, URL url, CookieStore store) {
        CookieOrigin origin = originOf(url);
        Date now = new Date();
        List<Cookie> matched = new ArrayList<Cookie>();
        for (Cookie cookie : store.getCookies()) {
            if (!cookie.isExpired(now) && COOKIE_SPEC.match(cookie, origin)) {
                matched.add(cookie);
            }
        }
        if (!matched.isEmpty()) {
            for (Header header : COOKIE_SPEC.formatCookies(matched)) {
                conn.addRequestProperty(header.getName(), header.getValue());
            }
        }
    }

    private static void saveCookies(HttpURLConnection conn, URL url, CookieStore store) {
        CookieOrigin origin = originOf(url);
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(field.getKey())) {
                continue;
            }
            for (String value : field.getValue()) {
                try {
                    for (Cookie cookie : COOKIE_SPEC.parse(new BasicHeader("Set-Cookie", value), origin)) {
                        COOKIE_SPEC.validate(cookie, origin);
                        store.addCookie(cookie);
                    }
                } catch (MalformedCookieException e) {
                    // A cookie that the spec rejects (bad syntax, foreign domain) is not kept, as
                    // in HttpClient.
                }
            }
        }
    }

    /**
     * Copies the body to out and reports progress to callBack (when given) at most every
     * LOADING_INTERVAL ms, and once more at the end. A body cut short throws.
     */
    private static void readBody(HttpURLConnection conn, OutputStream out, long total, long current,
            Handler handler, RequestCallBack<?> callBack) throws IOException {
        InputStream in = conn.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            long lastReport = 0;
            long reported = -1;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                long now = System.currentTimeMillis();
                if (callBack != null && now - lastReport >= LOADING_INTERVAL) {
                    lastReport = now;
                    reported = current;
                    postLoading(handler, callBack, total, current);
                }
            }
            if (total >= 0 && current < total) {
                throw new IOException("connection closed after " + current + " of " + total + " bytes");
            }
            if (callBack != null && (reported != current || total < 0)) {
                postLoading(handler, callBack, total < 0 ? current : total, current);
            }
        } finally {
            in.close();
        }
    }

    private static void postLoading(Handler handler, final RequestCallBack<?> callBack, final long total,
            final long current) {
        handler.post(() -> callBack.onLoading(total, current, false));
    }

    private static void postFailure(Handler handler, final RequestCallBack<?> callBack, Exception e) {
        final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
        handler.post(() -> callBack.onFailure(error, error.getMessage()));
    }

    private static Charset charsetOf(HttpURLConnection conn) {
        String contentType = conn.getContentType();
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        // An unknown charset falls back to UTF-8, xUtils' default.
                        break;
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    private static File renameFromResponse(File file, HttpURLConnection conn) {
        String disposition = conn.getHeaderField("Content-Disposition");
        int index = disposition == null ? -1 : disposition.toLowerCase().indexOf("filename=");
        if (index < 0) {
            return file;
        }
        String name = disposition.substring(index + 9).split(";")[0].replace("\"", "").trim();
        name = new File(name).getName();
        if (name.length() == 0) {
            return file;
        }
        File renamed = new File(file.getParentFile(), name);
        while (renamed.exists()) {
            renamed = new File(file.getParentFile(), System.currentTimeMillis() + name);
        }
        return file.renameTo(renamed) ? renamed : file;
    }

    private static String getCached(String url) {
        synchronized (HTTP_CACHE) {
            Object[] entry = HTTP_CACHE.get(url);
            if (entry == null) {
                return null;
            }
            if ((Long) entry[1] < System.currentTimeMillis()) {
                HTTP_CACHE.remove(url);
                return null;
            }
            return (String) entry[0];
        }
    }

    private static void putCached(String url, String body, long expiry) {
        if (expiry <= 0) {
            return;
        }
        synchronized (HTTP_CACHE) {
            HTTP_CACHE.put(url, new Object[] { body, System.currentTimeMillis() + expiry });
        }
    }
}
