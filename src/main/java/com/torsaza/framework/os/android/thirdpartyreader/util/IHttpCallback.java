package com.torsaza.framework.os.android.thirdpartyreader.util;

/**
 * Result of one request to a third-party reader server (HttpUtilsWoManger / HttpUtilsHeManger).
 * Called on the request's worker thread.
 */
public interface IHttpCallback {
    /** The reply, parsed into the requested class; null when it could not be read. */
    void onFinished(Object result);

    /** The request failed; the argument is a message or null. */
    void onError(Object error);
}
