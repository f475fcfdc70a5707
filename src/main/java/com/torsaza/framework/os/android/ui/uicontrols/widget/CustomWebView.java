package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView of the book store and pay pages. It notes when a page is left by going back, so
 * the next page load can tell a back navigation from a new page, and it can put back the
 * background it was created with.
 */
public class CustomWebView extends WebView {

    private boolean isGoBack;

    private Drawable initBackground;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground = getBackground();
        WebSettings settings = getSettings();
        if (settings != null) {
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
        }
    }

    /**
     * Goes back in the history and marks the navigation as a back one.
     */
    @Override
    public void goBack() {
        if (canGoBack()) {
            isGoBack = true;
        }
        super.goBack();
    }

    public boolean getIsGoBack() {
        return isGoBack;
    }

    public void setIsGoBack(boolean isGoBack) {
        this.isGoBack = isGoBack;
    }

    /**
     * Puts back the background the view had when it was created (pages may change it while
     * loading).
     */
    @SuppressWarnings("deprecation")
    public void restoreBackground() {
        setBackgroundDrawable(initBackground);
    }
}
