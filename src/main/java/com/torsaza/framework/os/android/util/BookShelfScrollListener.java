/*
 * Implementers get one argument-free call per edge reached.
 */
package com.torsaza.framework.os.android.util;

/**
 * 书架列表滚动到顶部或底部的回调
 */
public interface BookShelfScrollListener {

    void onScrollTop();

    void onScrollBottom();
}
