/*
 * Holds one chapter key and its access flags, built either directly or from a server JSON object
 * by fromJSON.
 */
package com.torsaza.framework.os.android.model;

import org.json.JSONObject;

/**
 * 章节缓存密钥及其权限：已购买、会员期内或限时免费到某日。
 */
public class KeyInfo {
    /** 章节密钥，已付费的章节含 "money" */
    private String vok;
    /** 1：限时免费 */
    private int ifl;
    /** 限时免费的截止日期 */
    private String ifld;
    /** 1：本章以会员方式付费 */
    private int ivippay;

    public KeyInfo(String vok, int ifl, String ifld, int ivippay) {
        this.vok = vok;
        this.ifl = ifl;
        this.ifld = ifld;
        this.ivippay = ivippay;
    }

    /**
     * 由服务器返回的一项（含 "vok"）建立，缺少的项取默认值。
     */
    public static KeyInfo fromJSON(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        // Missing fields default to an empty vok, 0 for ifl and ivippay, and null for ifld; a null
        // object gives a null result.
        return new KeyInfo(jo.optString("vok", ""), jo.optInt("ifl", 0), jo.optString("ifld", null),
                jo.optInt("ivippay", 0));
    }

    public String getVok() {
        return vok;
    }

    public int getIfl() {
        return ifl;
    }

    public String getIfld() {
        return ifld;
    }

    public int getIvippay() {
        return ivippay;
    }
}
