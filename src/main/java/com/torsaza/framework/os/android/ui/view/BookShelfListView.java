package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.torsaza.framework.os.android.util.BookShelfScrollListener;

/**
 * The shelf's list view. Through a BookShelfScrollHelper it reports to a BookShelfScrollListener
 * when the user scrolls towards the bottom and when the user pulls down while the list is at its
 * top.
 */
public class BookShelfListView extends ListView {

    private final BookShelfScrollHelper helper;

    public BookShelfListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new BookShelfScrollHelper(this);
    }

    public void setScrollListener(BookShelfScrollListener listener) {
        helper.scrollListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        helper.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
