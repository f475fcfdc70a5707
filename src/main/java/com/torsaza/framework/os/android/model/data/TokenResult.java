/*
 * Token response with a code, access and refresh tokens and a lifetime; only the access token is
 * exposed.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * 沃阅读获取 token 接口的返回结果
 */
public class TokenResult {
    private String code;
    private String access_token;
    private String refresh_token;
    /** 有效期（秒） */
    private long expires_in;

    public String getAccess_token() {
        return access_token;
    }
}
