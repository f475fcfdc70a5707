/*
 * A stand-in for the old WeChat SDK's WXImageObject (com.tencent.mm.sdk, a vendor SDK that is not
 * rebuilt here). A shared image. Like the SDK it copies the bitmap into imageData at once, so the
 * caller may recycle the bitmap afterwards.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    public byte[] imageData;

    public WXImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }
}
