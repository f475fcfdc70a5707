package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torsaza.framework.os.android.ui.page.BookStorePage;

/**
 * The home screen's pager: the shelf first, then the book store pages. While a book store page
 * is shown, touches go to its web content and pages change through the tab bar only.
 */
public class ViewPager extends BaseViewPager {

    private BookStorePage bookStore;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookStore(BookStorePage bookStore) {
        this.bookStore = bookStore;
    }

    private boolean onBookStorePage() {
        return bookStore != null && getCurrentItem() > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (onBookStorePage()) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // A pointer index lost in a multi-touch gesture ends the gesture for the pager.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (onBookStorePage()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
