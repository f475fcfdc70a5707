/*
 * Describes a failed bookstore request as a code plus text. fromErrCode picks built-in text for
 * the two known codes and generic text for any other.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * 找书城接口请求的错误信息（错误码和错误描述）
 */
public class NBSError {
    /** 通用错误：数据解析失败或未知错误 */
    public static final int ERR_UNKNOWN = 0;
    /** 登录已失效，需重新登录 */
    public static final int ERR_LOGIN_EXPIRED = -1;

    public int errCode;
    public String errMsg;

    /**
     * Uses ERR_UNKNOWN with a null message. This differs from fromErrCode(ERR_UNKNOWN), which
     * fills in the default text.
     */
    public NBSError() {
        this(ERR_UNKNOWN, null);
    }

    public NBSError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * 根据错误码生成错误对象，错误描述取该错误码的默认说明。
     */
    public static NBSError fromErrCode(int errCode) {
        return new NBSError(errCode, getDefaultMsg(errCode));
    }

    private static String getDefaultMsg(int errCode) {
        switch (errCode) {
            case ERR_UNKNOWN:
                return "数据错误，请稍后重试";
            case ERR_LOGIN_EXPIRED:
                return "登录已失效，请重新登录";
            default:
                // Any other code gets generic text that embeds the number; for example, 404 gives
                // text ending in （404）.
                return "请求失败（" + errCode + "）";
        }
    }

    @Override
    public String toString() {
        // The message follows the bracket with no separator, and a null message leaves only text
        // such as NBSError[0].
        return "NBSError[" + errCode + "]" + (errMsg == null ? "" : errMsg);
    }
}
