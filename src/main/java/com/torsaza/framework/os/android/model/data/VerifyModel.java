package com.torsaza.framework.os.android.model.data;

/**
 * 沃阅读校验 token 接口的返回结果
 */
public class VerifyModel {
    /** 返回码，"0000" 表示成功 */
    private String code;
    /** token 状态，"1" 表示有效 */
    private String access_token_state;
    /** token 到期时间 */
    private String expire_time;

    public String getCode() {
        return code;
    }

    public String getAccess_token_state() {
        return access_token_state;
    }

    public String getExpire_time() {
        return expire_time;
    }
}
