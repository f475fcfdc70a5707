package com.torsaza.framework.os.android.net.nbs;

import android.content.Context;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.nbs.NBSError;

/**
 * Adapter for INBSApiCallback: every method does nothing, so a caller overrides only the ones it
 * needs. showErr shows an error to the user.
 */
public abstract class NBSApiCallback implements INBSApiCallback {

    @Override
    public void onFinished(Object data) {
    }

    @Override
    public void onFailed(NBSError err) {
    }

    @Override
    public void onCancel(int taskId) {
    }

    @Override
    public void onBinaryStream(Object data) {
    }

    @Override
    public void OnParse(Object data) {
    }

    /** Shows the error's message as a short toast; without a message a generic one is shown. */
    public void showErr(Context context, NBSError err) {
        if (context == null) {
            return;
        }
        CharSequence msg = null;
        if (err != null && err.errMsg != null && err.errMsg.length() > 0) {
            msg = err.errMsg;
        }
        if (msg == null) {
            msg = context.getString(R.string.js_all_error);
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
