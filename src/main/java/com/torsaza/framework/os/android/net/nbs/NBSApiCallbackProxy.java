package com.torsaza.framework.os.android.net.nbs;

import com.torsaza.framework.os.android.model.nbs.NBSError;

/**
 * Wraps the caller's callback inside NBSApi. Subclasses turn the raw reply into model objects and
 * pass them on with super; every method forwards to the wrapped callback when there is one.
 */
public class NBSApiCallbackProxy implements INBSApiCallback {
    private final INBSApiCallback callback;

    public NBSApiCallbackProxy(INBSApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFinished(Object data) {
        if (callback != null) {
            callback.onFinished(data);
        }
    }

    @Override
    public void onFailed(NBSError err) {
        if (callback != null) {
            callback.onFailed(err);
        }
    }

    @Override
    public void onCancel(int taskId) {
        if (callback != null) {
            callback.onCancel(taskId);
        }
    }

    @Override
    public void onBinaryStream(Object data) {
        if (callback != null) {
            callback.onBinaryStream(data);
        }
    }

    @Override
    public void OnParse(Object data) {
        if (callback != null) {
            callback.OnParse(data);
        }
    }
}
