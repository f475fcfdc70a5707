/*
 * A FrameLayout whose constructor adds a progress bar, an empty tip and an error tip, and which
 * takes the child inflated after them as its content. mState holds one of four states, and
 * updateState shows the matching view and hides the rest. A tap on the error tip switches to
 * loading before calling the listener, so a state set by the listener replaces it.
 */
package kj.fiction.bq.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Wraps one content child (the first child from the layout) and shows, in its place, a loading,
 * empty or error state. Tapping the error state asks the listener to load again.
 */
public class RefreshLayout extends FrameLayout {

    public static final int STATE_LOADING = 0;
    public static final int STATE_FINISH = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;

    private View mContentView;
    private ProgressBar mLoadingView;
    private TextView mEmptyView;
    private TextView mErrorView;
    /**
     * Starts in loading, so the content stays hidden until showFinish.
     */
    private int mState = STATE_LOADING;
    private OnReloadingListener mListener;

    public RefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLoadingView = new ProgressBar(context);
        mEmptyView = createTip(context, "暂无内容");
        mErrorView = createTip(context, "加载失败，点击重试");
        mErrorView.setOnClickListener(v -> {
            // Without a listener the tap does nothing and the error stays.
            if (mListener != null) {
                showLoading();
                mListener.onReload();
            }
        });
        // The progress bar is centred at its own size, while both tips fill the layout, as set in
        // createTip.
        addView(mLoadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(mEmptyView);
        addView(mErrorView);
    }

    private static TextView createTip(Context context, String text) {
        TextView tip = new TextView(context);
        tip.setText(text);
        tip.setGravity(Gravity.CENTER);
        tip.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return tip;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated child comes after the three state views added by the constructor.
        if (getChildCount() > 3) {
            mContentView = getChildAt(3);
        }
        // Applies the starting state, which hides the content just found.
        updateState();
    }

    public void showLoading() {
        setState(STATE_LOADING);
    }

    public void showFinish() {
        setState(STATE_FINISH);
    }

    public void showEmpty() {
        setState(STATE_EMPTY);
    }

    public void showError() {
        setState(STATE_ERROR);
    }

    public void setOnReloadingListener(OnReloadingListener listener) {
        mListener = listener;
    }

    private void setState(int state) {
        mState = state;
        updateState();
    }

    /**
     * For each of the four states exactly one view is visible, and the content only in
     * STATE_FINISH.
     */
    private void updateState() {
        mLoadingView.setVisibility(mState == STATE_LOADING ? VISIBLE : GONE);
        mEmptyView.setVisibility(mState == STATE_EMPTY ? VISIBLE : GONE);
        mErrorView.setVisibility(mState == STATE_ERROR ? VISIBLE : GONE);
        if (mContentView != null) {
            mContentView.setVisibility(mState == STATE_FINISH ? VISIBLE : GONE);
        }
    }

    public interface OnReloadingListener {
        void onReload();
    }
}
