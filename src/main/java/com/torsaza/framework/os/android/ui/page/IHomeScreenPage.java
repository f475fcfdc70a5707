package com.torsaza.framework.os.android.ui.page;

/**
 * 首页(书架, 书城, 用户中心)中的一页
 */
public interface IHomeScreenPage {
    /** 此页成为当前页 */
    void onFocus();

    /** 按菜单键时显示此页的菜单 */
    void showMenu();
}
