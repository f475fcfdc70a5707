/*
 * Sends form POSTs and GETs asynchronously through one shared OkHttpClient, first passing each URL
 * through toServer, which DownloadUtils also calls. getInstance builds the single instance lazily
 * with double-checked locking.
 */
package zsjh.advertising.system.utils;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 网络请求（OkHttp），回调在 OkHttp 的线程上。The ad and config hosts are placeholders (".example");
 * the setting "zsjh.server" (a Java system property such as "http://127.0.0.1:8765") points them at
 * a local replacement: "http://host/path" is then sent to "http://127.0.0.1:8765/host/path".
 */
public class NetUtils {
    /** 把广告和配置服务器指向本机替代服务器的设置 */
    public static final String SERVER_PROPERTY = "zsjh.server";

    /**
     * Volatile so that a thread that sees it non-null also sees the client fully built.
     */
    private static volatile NetUtils instance;
    private final OkHttpClient client;

    private NetUtils() {
        // Every call shares this client, with a 15 s connect timeout and a 30 s read timeout.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static NetUtils getInstance() {
        if (instance == null) {
            synchronized (NetUtils.class) {
                if (instance == null) {
                    instance = new NetUtils();
                }
            }
        }
        return instance;
    }

    /** GET 请求 */
    public void doGet(String url, Callback callback) {
        Request request = new Request.Builder().url(toServer(url)).get().build();
        client.newCall(request).enqueue(callback);
    }

    /** POST 表单请求，参数中为 null 的值按空字符串发送 */
    public void doPost(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Entries with a null key are dropped; for example, {a=null, null=x} sends only a,
                // with an empty value.
                if (e.getKey() != null) {
                    body.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
            }
        }
        Request request = new Request.Builder().url(toServer(url)).post(body.build()).build();
        client.newCall(request).enqueue(callback);
    }

    // 设置了替代服务器时，把占位主机（.example）的地址改到它上面
    static String toServer(String url) {
        // Read on every call, so a change takes effect for the next request.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().length() == 0 || url == null) {
            return url;
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            // Matches hosts ending in .example in any case; URLs that URI cannot parse fall to the
            // catch and are returned unchanged.
            if (host == null || scheme == null || !host.toLowerCase().endsWith(".example")
                    || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return url;
            }
            String rest = url.substring(url.indexOf("//") + 2);
            return server + "/" + rest;
        } catch (Exception e) {
            return url;
        }
    }
}
