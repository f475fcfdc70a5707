/*
 * A stand-in for the old WeChat SDK's BaseReq (com.tencent.mm.sdk, a vendor SDK that is not
 * rebuilt here). The common part of every request sent to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    /** Tells the answers to different requests apart. */
    public String transaction;
}
