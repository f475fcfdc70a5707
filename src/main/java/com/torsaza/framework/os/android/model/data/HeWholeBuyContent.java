/*
 * Read-only response for buying a whole book when a verification code is needed: the code image
 * address, the submit address, the book name and the price.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * 和阅读整本购买时需输入验证码的返回内容
 */
public class HeWholeBuyContent {
    /** 验证码图片地址 */
    private String verifyCodePicUrl;
    /** 提交验证码的地址 */
    private String submitUrl;
    private String bookName;
    /** 价格说明 */
    private String price;

    public String getVerifyCodePicUrl() {
        return verifyCodePicUrl;
    }

    public String getSubmitUrl() {
        return submitUrl;
    }

    public String getBookName() {
        return bookName;
    }

    public String getPrice() {
        return price;
    }
}
