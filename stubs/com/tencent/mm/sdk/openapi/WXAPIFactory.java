/*
 * A stand-in for the old WeChat SDK's WXAPIFactory (com.tencent.mm.sdk, a vendor SDK that is not
 * rebuilt here). It creates an IWXAPI that finds no WeChat app: sendReq hands nothing on and
 * returns false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    private static final String TAG = "WXAPIFactory";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new NoWeChatApi(appId);
    }

    /**
     * The WeChat app is never present here, so no request can be delivered.
     */
    private static final class NoWeChatApi implements IWXAPI {

        private final String appId;

        NoWeChatApi(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Log.w(TAG, "app " + appId + ": WeChat is not installed, request "
                    + (req != null ? req.transaction : null) + " not sent");
            return false;
        }
    }
}
