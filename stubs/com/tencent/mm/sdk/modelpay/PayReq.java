/*
 * A stand-in for the old WeChat SDK's PayReq (com.tencent.mm.sdk, a vendor SDK that is not rebuilt
 * here). A value holder: the signed order that the pay request carries.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
