package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;

import com.torsaza.framework.os.android.util.BookShelfScrollListener;

/**
 * The shelf's grid view. It reports to a BookShelfScrollListener when the user scrolls towards
 * the bottom (onScrollBottom) and when the user pulls down while the grid is at its top
 * (onScrollTop), so the shelf can hide or show what sits above it.
 */
public class BookShelfGridView extends GridView implements AbsListView.OnScrollListener {

    private BookShelfScrollListener scrollListener;

    private final int touchSlop;

    private float downY;

    private int lastFirst = -1;

    private int lastTop;

    public BookShelfGridView(Context context) {
        this(context, null);
    }

    public BookShelfGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnScrollListener(this);
    }

    public void setScrollListener(BookShelfScrollListener listener) {
        this.scrollListener = listener;
    }

    private boolean isAtTop() {
        if (getChildCount() == 0) {
            return true;
        }
        View first = getChildAt(0);
        return getFirstVisiblePosition() == 0 && first.getTop() >= getPaddingTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dy > touchSlop && isAtTop()) {
                    downY = ev.getY();
                    if (scrollListener != null) {
                        scrollListener.onScrollTop();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && isAtTop() && scrollListener != null) {
            scrollListener.onScrollTop();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        int top = getChildCount() > 0 ? getChildAt(0).getTop() : 0;
        boolean down = lastFirst >= 0
                && (firstVisibleItem > lastFirst || (firstVisibleItem == lastFirst && top < lastTop));
        lastFirst = firstVisibleItem;
        lastTop = top;
        if (down && scrollListener != null) {
            scrollListener.onScrollBottom();
        }
    }
}
