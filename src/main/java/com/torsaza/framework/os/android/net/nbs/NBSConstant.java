package com.torsaza.framework.os.android.net.nbs;

import java.net.URI;

/**
 * Base URLs of the NBS servers and the book store page names. The hosts are placeholders (the
 * reserved .example domain); the operator readers and the whole-web search keep their own hosts
 * (HOSTS_OPERATOR). The
 * setting "nbs.server" (a Java system property, or setServer) points every server at one local
 * replacement such as "http://127.0.0.1:8765": a placeholder URL
 * "http://host/path" then becomes "http://127.0.0.1:8765/host/path", for the HTTPS forms too.
 */
public final class NBSConstant {
    /** Name of the system property that points the servers at a local replacement. */
    public static final String SERVER_PROPERTY = "nbs.server";

    private static final String HOST_WEBSITE = "api2.app.example";
    private static final String HOST_WEBSITE_V3 = "tapi2.app.example";
    private static final String HOST_BOOK_STORE = "book2.app.example";
    /** 运营商阅读服务器（沃阅读、和阅读）和全网搜索页，同样由设置指向本机 */
    private static final String[] HOSTS_OPERATOR = {"iread.wo.com.cn", "wap.cmread.com", "m.baidu.com"};

    /** 接口服务器（v2），后接服务名，如 "system/" */
    public static String URL_WEBSITE;
    public static String URL_WEBSITE_HTTPS;
    /** 接口服务器（v3） */
    public static String URL_WEBSITE_V3;
    public static String URL_WEBSITE_V3_HTTPS;
    /** 书城页面 */
    public static String URL_BOOK_STORE;
    public static String URL_BOOK_STORE_HTTPS;

    // 书城页面名，接在 URL_BOOK_STORE 后
    public static final String OP_MAIN = "home";
    public static final String OP_MAIN_NEW = "Home/Index";
    public static final String OP_CATEGORY_NEW = "Category/Index";
    public static final String OP_BOOKLIST_NEW = "BookList/Index";
    public static final String OP_CHOSE = "Chose/Index";
    public static final String OP_RANK = "Rank/Index";
    public static final String OP_SEARCH_NEW = "Search/Index";
    public static final String OP_CLASSIFIED = "Classified/Index";
    /** 会员（VIP）页面；含此名的页面按 VIP 页处理 */
    public static final String OP_ACTIVITY = "Vip/Index";

    private static String server;

    static {
        setServer(System.getProperty(SERVER_PROPERTY));
    }

    private NBSConstant() {
    }

    /**
     * Points all base URLs at the given local server ("http://127.0.0.1:port"), or back at the
     * placeholder hosts when it is null or empty.
     */
    public static synchronized void setServer(String base) {
        if (base != null) {
            base = base.trim();
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
        }
        server = (base == null || base.length() == 0) ? null : base;
        URL_WEBSITE = toServer("http://" + HOST_WEBSITE + "/");
        URL_WEBSITE_HTTPS = toServer("https://" + HOST_WEBSITE + "/");
        URL_WEBSITE_V3 = toServer("http://" + HOST_WEBSITE_V3 + "/");
        URL_WEBSITE_V3_HTTPS = toServer("https://" + HOST_WEBSITE_V3 + "/");
        URL_BOOK_STORE = toServer("http://" + HOST_BOOK_STORE + "/");
        URL_BOOK_STORE_HTTPS = toServer("https://" + HOST_BOOK_STORE + "/");
    }

    /**
     * Maps a URL on a placeholder host to the local server when the setting is on, e.g.
     * "http://total.reader.example/v1/system/?op=x" to
     * "http://127.0.0.1:8765/total.reader.example/v1/system/?op=x". Other URLs are returned as
     * they are.
     */
    public static synchronized String toServer(String url) {
        if (server == null || url == null) {
            return url;
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            if (host == null || scheme == null
                    || !(host.toLowerCase().endsWith(".example") || isOperatorHost(host))
                    || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return url;
            }
            // Everything after the authority is kept as written.
            int start = url.indexOf("//") + 2;
            int pathStart = url.indexOf('/', start);
            int queryStart = url.indexOf('?', start);
            String rest;
            if (pathStart < 0 || (queryStart >= 0 && queryStart < pathStart)) {
                rest = queryStart < 0 ? "/" : "/" + url.substring(queryStart);
            } else {
                rest = url.substring(pathStart);
            }
            return server + "/" + host.toLowerCase() + rest;
        } catch (Exception e) {
            return url;
        }
    }

    private static boolean isOperatorHost(String host) {
        for (String h : HOSTS_OPERATOR) {
            if (h.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }
}
