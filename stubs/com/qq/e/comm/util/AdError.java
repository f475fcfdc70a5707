/*
 * A stand-in for Tencent GDT's AdError (com.qq.e, the GDT ads SDK, a vendor download that is not
 * rebuilt here): the error that the stand-in NativeAD hands to onNoAD.
 */
package com.qq.e.comm.util;

/**
 * Why a request brought no ad: an error code and a message.
 */
public class AdError {

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
