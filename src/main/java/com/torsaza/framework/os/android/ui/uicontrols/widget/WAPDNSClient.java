/*
 * Both shouldInterceptRequest overloads funnel into interceptUrl, which picks a target URL and
 * hands it to fetch; a null at any step lets the WebView load the request normally. A URL that
 * NBSConstant.toServer rewrites is fetched as rewritten; an unchanged one is fetched from the
 * HTTPDNS address, with the original host sent in the Host header.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.util.AppManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * WebViewClient of the WAP pages that fetches GET requests itself when the host should not go
 * through the system DNS: a placeholder host is sent to the local server set by NBSConstant, and
 * a host that HTTPDNS resolves is fetched from its IP with the Host header kept. Everything else
 * is left to the WebView (null).
 */
public class WAPDNSClient extends WebViewClient {

    private static final int TIMEOUT = 15000;

    public WAPDNSClient() {
        super();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The older callback gives no method or headers, so the request goes out with
        // HttpURLConnection's default GET and headers.
        return interceptUrl(url, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Only GET is fetched here; any other method, or a request without a URL, is loaded by the
        // WebView.
        if (request == null || request.getUrl() == null
                || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return interceptUrl(request.getUrl().toString(), request.getRequestHeaders());
    }

    private WebResourceResponse interceptUrl(String url, Map<String, String> headers) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return null;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return null;
        }
        String target = NBSConstant.toServer(url);
        String hostHeader = null;
        // Unchanged means toServer did not map this URL, so HTTPDNS is asked instead. A missing
        // address, or one equal to the host, leaves the request to the WebView.
        if (target.equals(url)) {
            String ip = resolveByHttpDns(host);
            if (ip == null || ip.equals(host)) {
                return null;
            }
            int at = url.indexOf(host);
            target = url.substring(0, at) + ip + url.substring(at + host.length());
            hostHeader = host;
        }
        return fetch(target, hostHeader, headers);
    }

    private String resolveByHttpDns(String host) {
        // Gives null when the app marks DNS as unavailable or no HTTPDNS service has been set up.
        if (!AppManager.getInstance().isDnsAvailable) {
            return null;
        }
        HttpDnsService dns = ApplicationInfo.mHttpDnsService;
        return dns != null ? dns.getIpByHostAsync(host) : null;
    }

    private WebResourceResponse fetch(String url, String hostHeader, Map<String, String> headers) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (hostHeader != null) {
                conn.setRequestProperty("Host", hostHeader);
            }
            // getInputStream throws for error statuses, which the catch below turns into null.
            InputStream in = conn.getInputStream();
            String mime = "text/html";
            String encoding = "utf-8";
            String contentType = conn.getContentType();
            if (contentType != null) {
                // Example: "text/css; charset=GBK" gives mime text/css and encoding GBK; without a
                // Content-Type header the defaults text/html and utf-8 stay.
                String[] parts = contentType.split(";");
                mime = parts[0].trim();
                for (int i = 1; i < parts.length; i++) {
                    String p = parts[i].trim();
                    if (p.toLowerCase().startsWith("charset=")) {
                        // 8 is the length of "charset=".
                        encoding = p.substring(8).trim();
                    }
                }
            }
            return new WebResourceResponse(mime, encoding, in);
        } catch (Exception e) {
            // The WebView loads the request itself.
            return null;
        }
    }
}
