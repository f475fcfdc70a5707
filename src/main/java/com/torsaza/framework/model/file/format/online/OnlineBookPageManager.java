/*
 * Tracks the book pages opened in the online store so that going back can restore the scroll
 * position. initUrl pushes a book page together with the scroll position of the page being left.
 * popBookPage moves that position onto scrollYs, where the page reads it through getCurrentScrollY
 * and then drops it with popScrollY. For example, opening A as the first page and then B while
 * leaving A at 300 gives pages [A:0, B:300]; going back makes getCurrentScrollY return 300, and
 * after popScrollY it returns 0. The public methods that touch the stacks are synchronized on the
 * singleton.
 */
package com.torsaza.framework.model.file.format.online;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Stack;

/**
 * 在线书城打开过的书页栈。每页记下打开它时上一页的滚动位置，返回上一页后由网页恢复该位置。
 */
public class OnlineBookPageManager {
    private static OnlineBookPageManager instance;

    /**
     * Stores the scroll position of the previous page, not of this page, because that is the value
     * to restore when this page is left.
     */
    private static class BookPage {
        final String url;
        final int lastScrollY;

        BookPage(String url, int lastScrollY) {
            this.url = url;
            this.lastScrollY = lastScrollY;
        }
    }

    private final Stack<BookPage> pages = new Stack<BookPage>();
    // 返回后待恢复的滚动位置
    private final Stack<Integer> scrollYs = new Stack<Integer>();

    public static synchronized OnlineBookPageManager getInstance() {
        if (instance == null) {
            instance = new OnlineBookPageManager();
        }
        return instance;
    }

    /**
     * 是否由其它应用通过 VIEW 意图（带网址）打开。
     */
    public boolean judgeMyApp(Activity activity, Intent intent) {
        // The result depends only on the intent: it is true for a VIEW action that carries a data
        // Uri.
        if (intent == null) {
            return false;
        }
        Uri data = intent.getData();
        return Intent.ACTION_VIEW.equals(intent.getAction()) && data != null;
    }

    /**
     * 记下新打开的页面。
     *
     * @param isFirst 书城的第一页：先清空栈
     * @param isBookPage 是书页时才入栈
     * @param scrollY 离开上一页时它的滚动位置
     */
    public synchronized void initUrl(Activity activity, String url, IOnlineViewerCallback callback, boolean isFirst,
            boolean isBookPage, int scrollY) {
        // The stacks are cleared before the push, so the first page of a new session starts on
        // empty stacks.
        if (isFirst) {
            pages.clear();
            scrollYs.clear();
        }
        if (isBookPage && url != null) {
            pages.push(new BookPage(url, scrollY));
        }
    }

    /**
     * 返回上一页：当前页出栈，上一页的滚动位置待恢复。
     */
    public synchronized void popBookPage(Activity activity, IOnlineViewerCallback callback) {
        // Going back with no recorded page does nothing, and getCurrentScrollY then stays at its
        // current value.
        if (!pages.isEmpty()) {
            BookPage page = pages.pop();
            scrollYs.push(page.lastScrollY);
        }
    }

    /**
     * 0 is returned when no position is waiting, which means the page stays at the top.
     */
    public synchronized int getCurrentScrollY() {
        return scrollYs.isEmpty() ? 0 : scrollYs.peek();
    }

    public synchronized void popScrollY() {
        if (!scrollYs.isEmpty()) {
            scrollYs.pop();
        }
    }

    /**
     * 离开书城：清空所有页面。
     */
    public synchronized void popAll() {
        pages.clear();
        scrollYs.clear();
    }
}
