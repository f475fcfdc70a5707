package com.torsaza.framework.os.android.listener;

/**
 * 列表滚动位置的回调
 */
public interface ScrollViewListener {

    /** 滚动到了顶部 */
    void scrollTopPosition();

    /** 滚动到了底部 */
    void scrollButtomPosition();

    /** 当前滚动位置 */
    void scrollCurrentPosition(int position);
}
