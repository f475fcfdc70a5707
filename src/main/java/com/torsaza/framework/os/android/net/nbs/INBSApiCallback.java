package com.torsaza.framework.os.android.net.nbs;

import com.torsaza.framework.os.android.model.nbs.NBSError;

/**
 * Receives the outcome of one NBS request. NBSApiExecuter calls onFinished, onFailed,
 * onBinaryStream and onCancel on the main thread; OnParse runs on the request's worker thread.
 */
public interface INBSApiCallback {
    /** The reply was parsed; data is usually the reply's JSONArray. */
    void onFinished(Object data);

    /** The request failed or the server answered with an error code. */
    void onFailed(NBSError err);

    /** The user cancelled the request through its wait dialog. */
    void onCancel(int taskId);

    /** The server answered with a binary body (byte[]) instead of JSON. */
    void onBinaryStream(Object data);

    /** Called on the worker thread with the parsed reply before onFinished is posted. */
    void OnParse(Object data);
}
