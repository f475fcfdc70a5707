/*
 * A stand-in for the old WeChat SDK's IWXAPI (com.tencent.mm.sdk, a vendor SDK that is not rebuilt
 * here). No WeChat app can be reached: the stand-in that WXAPIFactory creates reports none
 * installed and sends nothing.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The link to the WeChat app: payment and share requests go through sendReq.
 */
public interface IWXAPI {

    /**
     * @return true when the request was handed to WeChat
     */
    boolean sendReq(BaseReq req);
}
