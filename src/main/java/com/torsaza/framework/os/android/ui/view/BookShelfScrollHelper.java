package com.torsaza.framework.os.android.ui.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.torsaza.framework.os.android.util.BookShelfScrollListener;

/**
 * What the shelf's grid and list views share. It reports to a BookShelfScrollListener when the
 * user scrolls towards the bottom (onScrollBottom) and when the user pulls down while the view is
 * at its top (onScrollTop), so the shelf can hide or show what sits above it.
 */
class BookShelfScrollHelper implements AbsListView.OnScrollListener {

    BookShelfScrollListener scrollListener;

    private final AbsListView view;

    private final int touchSlop;

    private float downY;

    private int lastFirst = -1;

    private int lastTop;

    BookShelfScrollHelper(AbsListView view) {
        this.view = view;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnScrollListener(this);
    }

    private boolean isAtTop() {
        if (view.getChildCount() == 0) {
            return true;
        }
        View first = view.getChildAt(0);
        return view.getFirstVisiblePosition() == 0 && first.getTop() >= view.getPaddingTop();
    }

    /** Called from the view's onTouchEvent before the view handles the event. */
    void onTouchEvent(MotionEvent ev) {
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
        int top = view.getChildCount() > 0 ? view.getChildAt(0).getTop() : 0;
        boolean down = lastFirst >= 0
                && (firstVisibleItem > lastFirst || (firstVisibleItem == lastFirst && top < lastTop));
        lastFirst = firstVisibleItem;
        lastTop = top;
        if (down && scrollListener != null) {
            scrollListener.onScrollBottom();
        }
    }
}
