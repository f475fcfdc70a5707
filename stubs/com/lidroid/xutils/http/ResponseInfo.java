/*
 * A small replacement for xUtils 2's ResponseInfo (com.lidroid.xutils), a library no registry
 * serves; written from this project's callers, with only the members they use.
 */
package com.lidroid.xutils.http;

/**
 * The result handed to RequestCallBack.onSuccess: the body text, or the downloaded file.
 */
public final class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
