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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }
}
