package com.torsaza.framework.os.android.net.util;

import com.torsaza.framework.os.android.net.nbs.NBSConstant;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * URL building and HTTP reading helpers.
 */
public final class URLHelper {

    private URLHelper() {
    }

    /**
     * Appends the parameters to url as a query, keys in sorted order, names and values
     * URL-encoded in UTF-8; a null value is sent empty. For example ("http://h/book/", {vid=1,
     * op=x}) gives "http://h/book/?op=x&vid=1". A url that already has a query gets "&" instead
     * of "?".
     */
    public static String createUrl(String url, HashMap<String, String> params) {
        if (url == null) {
            return null;
        }
        String query = createQuery(params);
        if (query.length() == 0) {
            return url;
        }
        char sep = url.indexOf('?') >= 0 ? '&' : '?';
        if (url.endsWith("?") || url.endsWith("&")) {
            return url + query;
        }
        return url + sep + query;
    }

    /** The parameters as "k=v&k=v", sorted by key and URL-encoded in UTF-8. */
    public static String createQuery(Map<String, String> params) {
        StringBuilder buf = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            if (buf.length() > 0) {
                buf.append('&');
            }
            buf.append(encode(e.getKey())).append('=').append(encode(e.getValue() == null ? "" : e.getValue()));
        }
        return buf.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns the answer of a "downloadbookcdn" request (the download address the server redirects
     * to) into the address the download goes to: a relative address is resolved against
     * NBSConstant.URL_WEBSITE, and an address on a placeholder host is pointed at the local server
     * when the setting is on. Anything that is not an http(s) address (a JSON reply, an empty
     * answer) gives null.
     */
    public static String getBookDownloadCdnUrl(String answer) {
        if (answer == null) {
            return null;
        }
        String url = answer.trim();
        if (url.length() == 0 || url.startsWith("[") || url.startsWith("{")) {
            return null;
        }
        try {
            URI resolved = new URI(NBSConstant.URL_WEBSITE).resolve(url);
            String scheme = resolved.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return null;
            }
            return NBSConstant.toServer(resolved.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The charset named in the connection's Content-Type, e.g. "text/html; charset=GBK" gives
     * "GBK"; defEncoding when there is none.
     */
    public static String getEncoding(URLConnection conn, String defEncoding) {
        String type = conn == null ? null : conn.getContentType();
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    String cs = part.substring("charset=".length()).trim();
                    if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1) {
                        cs = cs.substring(1, cs.length() - 1);
                    }
                    if (cs.length() > 0) {
                        return cs;
                    }
                }
            }
        }
        return defEncoding;
    }

    /**
     * The body stream of the connection, unpacked when the server sent it gzip- or
     * deflate-encoded. For an HTTP error status the error body is returned.
     */
    public static InputStream getInputStream(URLConnection conn) throws IOException {
        InputStream in;
        try {
            in = conn.getInputStream();
        } catch (IOException e) {
            if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getErrorStream() != null) {
                in = ((HttpURLConnection) conn).getErrorStream();
            } else {
                throw e;
            }
        }
        String encoding = conn.getContentEncoding();
        if (encoding != null) {
            if (encoding.equalsIgnoreCase("gzip")) {
                return new GZIPInputStream(in);
            } else if (encoding.equalsIgnoreCase("deflate")) {
                return new InflaterInputStream(in);
            }
        }
        return in;
    }
}
