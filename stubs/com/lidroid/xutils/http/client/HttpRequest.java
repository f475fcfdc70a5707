/*
 * A small replacement for xUtils 2's HttpRequest (com.lidroid.xutils), a library no registry
 * serves; written from this project's callers: they use only its HttpMethod enum.
 */
package com.lidroid.xutils.http.client;

public final class HttpRequest {

    private HttpRequest() {
    }

    public enum HttpMethod {
        GET, POST
    }
}
