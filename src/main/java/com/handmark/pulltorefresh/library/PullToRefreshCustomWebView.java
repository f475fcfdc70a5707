/*
 * Wraps a project web view in the pull-to-refresh base so that pulling down reloads the page and
 * the refresh indicator closes once loading reaches 100 percent. Each constructor first lets the
 * base class build the view through createRefreshableView, then attaches the shared reload
 * listener and this instance's progress client. The two isReadyFor checks compare the scroll
 * offset with the scaled content height to decide when a pull may start at either edge. On API 9
 * and above an inner web view subclass passes its overscroll into the pull-to-refresh helper, so
 * the pull follows the web content's own scrolling.
 */
package com.handmark.pulltorefresh.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.uicontrols.widget.CustomWebView;

@SuppressWarnings("deprecation")
public class PullToRefreshCustomWebView extends PullToRefreshBase {

    /**
     * Shared by every instance because it holds no state and only reloads the view it is handed.
     */
    private static final OnRefreshListener<CustomWebView> reloadOnRefresh = new OnRefreshListener<CustomWebView>() {
        @Override
        public void onRefresh(PullToRefreshBase<CustomWebView> refreshWebView) {
            refreshWebView.getRefreshableView().reload();
        }
    };

    /**
     * Not static, because onRefreshComplete has to reach this instance; it is the callback that
     * closes the refresh indicator started by reloadOnRefresh.
     */
    private final WebChromeClient progressClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                onRefreshComplete();
            }
        }
    };

    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs) {
        CustomWebView webView = createWebView(context, attrs);

        return webView;
    }

    public PullToRefreshCustomWebView(Context context) {
        super(context);
        // Runs after super(), so mRefreshableView is expected to have been set by
        // createRefreshableView before this cast.
        setOnRefreshListener(reloadOnRefresh);
        ((CustomWebView) mRefreshableView).setWebChromeClient(progressClient);
    }

    public PullToRefreshCustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnRefreshListener(reloadOnRefresh);
        ((CustomWebView) mRefreshableView).setWebChromeClient(progressClient);
    }

    public PullToRefreshCustomWebView(Context context, Mode mode) {
        super(context, mode);
        setOnRefreshListener(reloadOnRefresh);
        ((CustomWebView) mRefreshableView).setWebChromeClient(progressClient);
    }

    public PullToRefreshCustomWebView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
        setOnRefreshListener(reloadOnRefresh);
        ((CustomWebView) mRefreshableView).setWebChromeClient(progressClient);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected void onPtrSaveInstanceState(Bundle bundle) {
        // The base state goes in first and the web view writes its page state into the same
        // bundle; restore reads them back in the same order.
        super.onPtrSaveInstanceState(bundle);

        ((CustomWebView) mRefreshableView).saveState(bundle);
    }

    @Override
    protected void onPtrRestoreInstanceState(Bundle bundle) {
        super.onPtrRestoreInstanceState(bundle);

        ((CustomWebView) mRefreshableView).restoreState(bundle);
    }

    protected CustomWebView createWebView(Context context, AttributeSet attrs) {
        CustomWebView webView;

        // overScrollBy exists on View only from API 9, so older devices get the plain view without
        // the overscroll hook.
        if (Build.VERSION.SDK_INT >= 9) {
            webView = new OverScrollWebView(context, attrs);
        } else {
            webView = new CustomWebView(context, attrs);
        }
        webView.setId(R.id.webview);

        return webView;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        float exactContentHeight = ((CustomWebView) mRefreshableView).getContentHeight();
        // getContentHeight is in unscaled units, so it is multiplied by the zoom scale. For
        // example, content 1000 at scale 1.5 gives 1500, and with a view height of 800 a pull from
        // the end is allowed once scrollY reaches 700.
        float webViewContentHeight = (float) Math.floor(exactContentHeight * ((CustomWebView) mRefreshableView).getScale());
        return ((CustomWebView) mRefreshableView).getScrollY() >= (webViewContentHeight - ((CustomWebView) mRefreshableView).getHeight());
    }

    @Override
    protected boolean isReadyForPullStart() {
        return ((CustomWebView) mRefreshableView).getScrollY() == 0;
    }

    @TargetApi(9)
    final class OverScrollWebView extends CustomWebView {
        static final int OVER_SCROLL_MODE = 2;
        static final float OVER_SCROLL_RATIO = 1.5f;

        public OverScrollWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                       int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

            // The superclass call runs first so the web view keeps its normal scrolling, and its
            // result is what gets returned.
            final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                    scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

            // Forward the overscroll to the pull-to-refresh helper
            OverscrollHelper.overScrollBy(PullToRefreshCustomWebView.this, deltaX, scrollX, deltaY, scrollY, computeScrollRange(),
                    OVER_SCROLL_MODE, OVER_SCROLL_RATIO, isTouchEvent);

            return returnValue;
        }

        /**
         * Maximum vertical scroll offset of the web content.
         */
        private int computeScrollRange() {
            // Example: content 1000 at scale 1.5 gives 1500, and a 800-pixel view with no padding
            // gives 700. Content shorter than the view gives 0 through the max, never a negative
            // range.
            float contentHeight = ((CustomWebView) PullToRefreshCustomWebView.this.mRefreshableView).getContentHeight();
            int webViewContentHeight = (int) Math.floor(contentHeight * ((CustomWebView) PullToRefreshCustomWebView.this.mRefreshableView).getScale());
            int exactContentHeight = getHeight() - getPaddingBottom() - getPaddingTop();
            return Math.max(0, webViewContentHeight - exactContentHeight);
        }
    }
}
