/*
 * A small replacement for xUtils 2's PreferencesCookieStore (com.lidroid.xutils), a library no
 * registry serves; written from this project's callers, with only the members they use.
 */
package com.lidroid.xutils.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cookie store kept in SharedPreferences, so cookies outlive the process. Each instance reads
 * the saved cookies when created and writes every change back at once.
 */
public class PreferencesCookieStore implements CookieStore {

    private static final String COOKIE_PREFS = "CookiePrefsFile";
    private static final String COOKIE_NAME_STORE = "names";
    private static final String COOKIE_NAME_PREFIX = "cookie_";

    private final SharedPreferences cookiePrefs;
    private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

    public PreferencesCookieStore(Context context) {
        cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        String names = cookiePrefs.getString(COOKIE_NAME_STORE, null);
        if (names != null && names.length() > 0) {
            for (String key : names.split(",")) {
                Cookie cookie = decodeCookie(cookiePrefs.getString(COOKIE_NAME_PREFIX + key, null));
                if (cookie != null) {
                    cookies.put(key, cookie);
                }
            }
        }
        clearExpired(new Date());
    }

    /** A cookie with the same name, domain and path replaces the old one; an expired one removes it. */
    @Override
    public synchronized void addCookie(Cookie cookie) {
        String key = cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
        SharedPreferences.Editor editor = cookiePrefs.edit();
        if (cookie.isExpired(new Date())) {
            cookies.remove(key);
            editor.remove(COOKIE_NAME_PREFIX + key);
        } else {
            cookies.put(key, cookie);
            editor.putString(COOKIE_NAME_PREFIX + key, encodeCookie(cookie));
        }
        editor.putString(COOKIE_NAME_STORE, joinKeys());
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return new ArrayList<Cookie>(cookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean cleared = false;
        SharedPreferences.Editor editor = cookiePrefs.edit();
        for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Cookie> entry = it.next();
            if (entry.getValue().isExpired(date)) {
                it.remove();
                editor.remove(COOKIE_NAME_PREFIX + entry.getKey());
                cleared = true;
            }
        }
        if (cleared) {
            editor.putString(COOKIE_NAME_STORE, joinKeys());
            editor.apply();
        }
        return cleared;
    }

    @Override
    public synchronized void clear() {
        SharedPreferences.Editor editor = cookiePrefs.edit();
        for (String key : cookies.keySet()) {
            editor.remove(COOKIE_NAME_PREFIX + key);
        }
        editor.remove(COOKIE_NAME_STORE);
        editor.apply();
        cookies.clear();
    }

    private String joinKeys() {
        StringBuilder sb = new StringBuilder();
        for (String key : cookies.keySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(key);
        }
        return sb.toString();
    }

    private static String encodeCookie(Cookie cookie) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("comment", cookie.getComment());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            if (cookie.getExpiryDate() != null) {
                json.put("expiry", cookie.getExpiryDate().getTime());
            }
            json.put("secure", cookie.isSecure());
            json.put("version", cookie.getVersion());
            // Keeps a domain cookie matching sub-domains after it is read back.
            json.put("domainAttr", cookie instanceof ClientCookie
                    && ((ClientCookie) cookie).containsAttribute(ClientCookie.DOMAIN_ATTR));
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cookie decodeCookie(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(encoded);
            BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value", null));
            cookie.setComment(json.optString("comment", null));
            cookie.setDomain(json.optString("domain", null));
            cookie.setPath(json.optString("path", null));
            if (json.has("expiry")) {
                cookie.setExpiryDate(new Date(json.getLong("expiry")));
            }
            cookie.setSecure(json.optBoolean("secure"));
            cookie.setVersion(json.optInt("version"));
            if (json.optBoolean("domainAttr")) {
                cookie.setAttribute(ClientCookie.DOMAIN_ATTR, cookie.getDomain());
            }
            return cookie;
        } catch (JSONException e) {
            // A damaged entry is dropped.
            return null;
        }
    }
}
