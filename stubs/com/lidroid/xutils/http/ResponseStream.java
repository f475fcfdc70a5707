/*
 * A small replacement for xUtils 2's ResponseStream (com.lidroid.xutils), a library no registry
 * serves; written from this project's callers, with only the members they use.
 */
package com.lidroid.xutils.http;

/**
 * The answer of HttpUtils.sendSync: the status code and the body, already read and decoded.
 */
public final class ResponseStream {

    private final int statusCode;
    private final String body;

    public ResponseStream(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String readString() {
        return body;
    }
}
