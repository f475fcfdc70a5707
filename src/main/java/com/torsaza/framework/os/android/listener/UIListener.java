/*
 * Callback interface with one varargs method, so a caller may pass any number of arguments,
 * including none.
 */
package com.torsaza.framework.os.android.listener;

/**
 * 通知界面刷新的回调，参数由调用方约定
 */
public interface UIListener {

    void notifyUI(Object... params);
}
