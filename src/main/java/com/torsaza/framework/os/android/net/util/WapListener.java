package com.torsaza.framework.os.android.net.util;

/**
 * WAP 页面（JS 接口）通知宿主界面的回调
 */
public interface WapListener {
    /** 关闭 WAP 页面 */
    void closeWap();

    /** 刷新 WAP 页面 */
    void refreshWap();

    /** 页面要求输入，参数为输入提示 */
    void wapInput(String hint);

    /** 页面要求弹出对话框 */
    void onDlg(String msg, int type);

    /** 绑定结束 */
    void closeBind(int result);

    /** 会员状态变化 */
    void setVip(boolean isVip);
}
