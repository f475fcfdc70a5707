/*
 * A stand-in for the old WeChat SDK's SendMessageToWX (com.tencent.mm.sdk, a vendor SDK that is
 * not rebuilt here). Its Req is a value holder: the message to share and the scene (0 chat, 1
 * moments).
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {

        public WXMediaMessage message;
        public int scene;
    }
}
