/*
 * Combines a pull-to-refresh wrapper and a list into one view. The constructor builds a
 * SwipeRefreshLayout holding a RecyclerView and adds it to this frame, and the setters forward the
 * layout manager, adapter, refresh listener and refreshing state to those two children. A scroll
 * listener calls the load-more listener when a downward scroll leaves the list unable to scroll
 * further and no refresh is showing.
 */
package kj.fiction.bq.widget.refresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A RecyclerView under a pull-to-refresh; scrolling to its end asks for the next page.
 */
public class ScrollRefreshRecyclerView extends FrameLayout {

    private SwipeRefreshLayout mRefreshView;
    private RecyclerView mRecyclerView;
    /**
     * Null until set; while it is null, reaching the end of the list does nothing.
     */
    private OnLoadMoreListener mLoadMoreListener;

    public ScrollRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshView = new SwipeRefreshLayout(context);
        mRecyclerView = new RecyclerView(context);
        mRefreshView.addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mRefreshView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll that reached the end asks for more.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && mLoadMoreListener != null
                        && !mRefreshView.isRefreshing()) {
                    // Skipped while refreshing, so a page load does not start on top of a pull
                    // refresh.
                    mLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mRefreshView.setOnRefreshListener(listener);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    /**
     * Passing false also lets load-more requests through again.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshView.setRefreshing(refreshing);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
