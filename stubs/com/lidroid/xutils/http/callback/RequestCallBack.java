/*
 * A small replacement for xUtils 2's RequestCallBack (com.lidroid.xutils), a library no registry
 * serves; written from this project's callers, with only the members they use.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Receives a request's progress and outcome; HttpUtils calls every method on the main thread:
 * onStart, then onLoading (progress in bytes), then onSuccess or onFailure.
 */
public abstract class RequestCallBack<T> {

    public void onStart() {
    }

    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
