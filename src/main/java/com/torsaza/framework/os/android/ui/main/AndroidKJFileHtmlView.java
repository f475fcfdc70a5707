/*
 * Shows the viewer's current HTML document in a WebView with JavaScript off. On activation and on
 * each repaint, loadCurrent resolves the file from the open HTML document or, failing that, from
 * currentFilePath when its type is HTML. It loads the file only when the path differs from the one
 * last loaded. resetKJViewerEnv copies the viewer's HtmlSetting into the WebView settings, and
 * page commands scroll one screen at a time.
 */
package com.torsaza.framework.os.android.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.config.HtmlSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

import java.io.File;

/**
 * 以网页方式显示 HTML 文档的视图。激活时载入阅读器当前的网页文件，翻页命令上下翻一屏。
 */
public class AndroidKJFileHtmlView extends FrameLayout implements IKJViewerHost {
    private final WebView webView;
    private KJViewer viewer;
    /**
     * The path last passed to loadUrl; comparing against it keeps repaints from reloading the page
     * and losing the scroll position.
     */
    private String loadedPath;

    public AndroidKJFileHtmlView(Context context) {
        super(context);
        webView = new WebView(context);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(false);
        ws.setAllowFileAccess(true);
        addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // 有焦点才收到音量键
        setFocusableInTouchMode(true);
    }

    @Override
    public void onActived(KJViewer v, boolean actived) {
        if (actived) {
            viewer = v;
            v.setOwner(this);
            requestFocus();
            resetKJViewerEnv();
            loadCurrent();
        } else if (v.getOwner() == this) {
            v.setOwner(null);
        }
    }

    // 阅读器当前的网页文件，没有时为 null
    private String currentHtmlPath() {
        if (viewer == null) {
            return null;
        }
        // An open HTML document takes priority, through its real path.
        if (viewer.doc != null && viewer.getDocType() == IDocument.DOC_TYPE_HTML) {
            return viewer.doc.getRealPath();
        }
        // When no HTML document is open, for example while AndroidAsyncTaskOpenFile is still
        // loading, the path comes from currentFilePath.
        if (viewer.currentFilePath != null
                && KJViewer.getDocTypeByPath(viewer.currentFilePath) == IDocument.DOC_TYPE_HTML) {
            KJFileUrl url = KJFileUrl.parse(viewer.currentFilePath);
            return url != null && url.filePath != null ? url.filePath : viewer.currentFilePath;
        }
        return null;
    }

    private void loadCurrent() {
        String path = currentHtmlPath();
        // A null path leaves the current page in place.
        if (path != null && !path.equals(loadedPath)) {
            loadedPath = path;
            webView.loadUrl("file://" + new File(path).getAbsolutePath());
        }
    }

    // 触摸也交给阅读器的工具，与文本视图一样点两边翻页、点中间显示菜单；网页照常滚动
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        AndroidKJFileView.toolTouch(viewer, event);
        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return AndroidKJFileView.volumeKeyTurnsPage(viewer, event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void resetKJViewerEnv() {
        if (viewer == null) {
            return;
        }
        // viewer.setting and htmlSetting are read without null checks, so both must exist once a
        // viewer is set.
        HtmlSetting hs = viewer.setting.htmlSetting;
        WebSettings ws = webView.getSettings();
        // Fitting to the screen width needs both overview mode and a wide viewport, so one setting
        // drives both.
        ws.setLoadWithOverviewMode(hs.autoFitScreenWidth);
        ws.setUseWideViewPort(hs.autoFitScreenWidth);
        ws.setBlockNetworkImage(hs.blockNetworkImage);
        ws.setBuiltInZoomControls(hs.showZoomInControls);
        // A scale of 0 or less means 100 percent; a scale of 150 shows text at 150 percent.
        ws.setTextZoom(hs.scale > 0 ? hs.scale : 100);
        // the page's background (colour or picture) shows through the web view
        webView.setBackgroundColor(Color.TRANSPARENT);
        ((AndroidKJViewer) viewer).changeViewBkg(this, true);
    }

    @Override
    public boolean onViewerCmd(int cmdId) {
        // 105 and 117 page up, and 106 and 116 page down; unlike the EPUB view, nothing moves past
        // the ends of the page.
        switch (cmdId) {
        case 105:
        case 117:
            return webView.pageUp(false);
        case 106:
        case 116:
            return webView.pageDown(false);
        default:
            return false;
        }
    }

    @Override
    public void repaint(Rect dirtyRect) {
        // Posted to the UI thread; the page reloads only if the viewer's file has changed.
        post(new Runnable() {
            @Override
            public void run() {
                loadCurrent();
                webView.invalidate();
            }
        });
    }
}
