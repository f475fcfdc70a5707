/*
 * A stand-in for the old WeChat SDK's WXWebpageObject (com.tencent.mm.sdk, a vendor SDK that is
 * not rebuilt here). A value holder: the address of a shared web page.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;

    public WXWebpageObject() {
    }
}
