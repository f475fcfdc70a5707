/*
 * A small replacement for xUtils 2's RequestParams (com.lidroid.xutils), a library no registry
 * serves; written from this project's callers, which add query string parameters only.
 */
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of one request, kept in the order added; HttpUtils appends them to the URL.
 */
public class RequestParams {

    private final List<String[]> queryStringParams = new ArrayList<String[]>();

    public void addQueryStringParameter(String name, String value) {
        queryStringParams.add(new String[] { name, value });
    }

    /**
     * The parameters as "a=1&b=2", UTF-8 URL-encoded; a null value is sent as an empty one.
     */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] param : queryStringParams) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(param[0], "UTF-8")).append('=');
                sb.append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
