/*
 * Displays an EPUB book as web pages in a WebView, one spine item at a time. On activation and on
 * each repaint, openCurrent compares the viewer's current file with the loaded book. A new book is
 * unzipped into the cache, and its container.xml and package file are scanned with regular
 * expressions to build the ordered list of chapter paths. Page commands scroll the web view and
 * switch chapters once it cannot scroll further. The scrollToEnd flag makes a chapter entered
 * backward open at its end.
 */
package com.torsaza.framework.os.android.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 以网页方式显示 EPUB 书的视图：按书的阅读顺序（spine）逐章显示，翻到一章的末尾时进入下一章。
 * 书解压在应用的缓存目录中。
 */
public class AndroidEpubView extends FrameLayout implements IKJViewerHost {
    /**
     * In META-INF/container.xml, the full-path attribute gives the path of the package (OPF) file
     * inside the archive.
     */
    private static final Pattern ROOTFILE = Pattern.compile("full-path\\s*=\\s*\"([^\"]+)\"");
    /**
     * Matches manifest item tags with or without a namespace prefix and captures their attribute
     * text; ATTR_ID and ATTR_HREF then pick from that text, so attribute order does not matter,
     * but only double-quoted values are recognised.
     */
    private static final Pattern ITEM = Pattern.compile("<(?:\\w+:)?item\\b([^>]*)>");
    /**
     * Spine itemref tags in document order; each idref names a manifest item id.
     */
    private static final Pattern ITEMREF = Pattern.compile("<(?:\\w+:)?itemref\\b[^>]*idref\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern ATTR_ID = Pattern.compile("\\bid\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern ATTR_HREF = Pattern.compile("\\bhref\\s*=\\s*\"([^\"]+)\"");

    private final WebView webView;
    private KJViewer viewer;
    /**
     * The archive last opened with success; a failed open leaves it unchanged, so that book is
     * tried again on the next openCurrent.
     */
    private String bookPath;
    private File bookDir;
    /**
     * Chapter paths relative to bookDir, in spine order; chapterIndex indexes this list.
     */
    private final List<String> chapters = new ArrayList<String>();
    private int chapterIndex = 0;
    // 载入上一章后滚到末尾
    private boolean scrollToEnd = false;

    public AndroidEpubView(Context context) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The flag is cleared before scrolling, so only the load started by
                // showChapter(true) jumps to the bottom; pageDown(true) scrolls to the end of the
                // page.
                if (scrollToEnd) {
                    scrollToEnd = false;
                    view.pageDown(true);
                }
            }
        });
        addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // 有焦点才收到音量键
        setFocusableInTouchMode(true);
    }

    @Override
    public void onActived(KJViewer v, boolean actived) {
        // Activation takes ownership of the viewer and focus, applies the background, then opens
        // the current book; deactivation releases ownership only if this view still holds it, so a
        // newer host is not cleared.
        if (actived) {
            viewer = v;
            v.setOwner(this);
            requestFocus();
            resetKJViewerEnv();
            openCurrent();
        } else if (v.getOwner() == this) {
            v.setOwner(null);
        }
    }

    private void openCurrent() {
        if (viewer == null || viewer.currentFilePath == null) {
            return;
        }
        KJFileUrl url = KJFileUrl.parse(viewer.currentFilePath);
        // A parsed KJFileUrl's filePath is preferred over the raw path; when the book is already
        // loaded, nothing is reopened.
        String path = url != null && url.filePath != null ? url.filePath : viewer.currentFilePath;
        if (path.equals(bookPath)) {
            return;
        }
        // Only a successful open changes bookPath and restarts at the first chapter.
        if (openBook(path)) {
            bookPath = path;
            chapterIndex = 0;
            showChapter(false);
        }
    }

    // 解压书并读出阅读顺序
    private boolean openBook(String path) {
        // The cache folder is named by the path's hash in hex, for example epub/ff for a hash of
        // 255; negative hashes print as eight digits, -1 as ffffffff.
        File dir = new File(getContext().getCacheDir(), "epub/" + Integer.toHexString(path.hashCode()));
        List<String> order = new ArrayList<String>();
        ZipFile zip = null;
        try {
            zip = new ZipFile(path);
            // The whole archive is unzipped before parsing; files left by an earlier open are
            // skipped when their size matches.
            unzip(zip, dir);
            String container = readEntry(zip, "META-INF/container.xml");
            Matcher m = container == null ? null : ROOTFILE.matcher(container);
            if (m == null || !m.find()) {
                return false;
            }
            String opfPath = m.group(1);
            String opf = readEntry(zip, opfPath);
            if (opf == null) {
                return false;
            }
            // Manifest hrefs are relative to the OPF's folder: OPS/content.opf gives the base
            // OPS/, so chapter1.xhtml becomes OPS/chapter1.xhtml.
            String base = opfPath.lastIndexOf('/') >= 0 ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            HashMap<String, String> hrefs = new HashMap<String, String>();
            Matcher im = ITEM.matcher(opf);
            while (im.find()) {
                Matcher id = ATTR_ID.matcher(im.group(1));
                Matcher href = ATTR_HREF.matcher(im.group(1));
                if (id.find() && href.find()) {
                    // Items that lack an id or an href are ignored; a repeated id keeps the last
                    // href.
                    hrefs.put(id.group(1), base + href.group(1));
                }
            }
            Matcher rm = ITEMREF.matcher(opf);
            // Itemrefs whose idref is not in the manifest are skipped.
            while (rm.find()) {
                String href = hrefs.get(rm.group(1));
                if (href != null) {
                    order.add(href);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty reading order counts as failure, and the previous book's chapters and folder
        // stay in use.
        if (order.isEmpty()) {
            return false;
        }
        bookDir = dir;
        chapters.clear();
        chapters.addAll(order);
        return true;
    }

    private static void unzip(ZipFile zip, File dir) throws IOException {
        // The trailing separator stops a sibling folder such as .../ab from passing the prefix
        // test for .../a.
        String root = dir.getCanonicalPath() + File.separator;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            File out = new File(dir, e.getName());
            // 不解压到书的目录之外
            if (!out.getCanonicalPath().startsWith(root)) {
                continue;
            }
            if (e.isDirectory()) {
                out.mkdirs();
                continue;
            }
            // getSize is -1 when the archive does not record a size, and such a file is always
            // rewritten.
            if (out.exists() && out.length() == e.getSize()) {
                continue;
            }
            // Parent folders are created here because an archive may list files without separate
            // directory entries.
            out.getParentFile().mkdirs();
            InputStream in = zip.getInputStream(e);
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the copy.
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            } finally {
                os.close();
                in.close();
            }
        }
    }

    private static String readEntry(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) {
            return null;
        }
        InputStream in = zip.getInputStream(e);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            // Entry text is decoded as UTF-8.
            return bos.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void showChapter(boolean atEnd) {
        // Without a loaded book, or with an index out of range, nothing happens.
        if (bookDir == null || chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return;
        }
        scrollToEnd = atEnd;
        webView.loadUrl("file://" + new File(bookDir, chapters.get(chapterIndex)).getAbsolutePath());
    }

    private boolean gotoChapter(int index, boolean atEnd) {
        // Returns false at either end of the book, so the page commands report that nothing moved.
        if (index < 0 || index >= chapters.size()) {
            return false;
        }
        chapterIndex = index;
        showChapter(atEnd);
        return true;
    }

    // 触摸也交给阅读器的工具，与文本视图一样点两边翻页、点中间显示菜单；网页照常滚动
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The tool sees every event first, and the WebView still gets it afterwards; returning
        // true regardless keeps this view receiving the rest of each gesture.
        AndroidKJFileView.toolTouch(viewer, event);
        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // volumeKeyTurnsPage gets the first chance at each key event; other keys go through normal
        // dispatch.
        return AndroidKJFileView.volumeKeyTurnsPage(viewer, event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void resetKJViewerEnv() {
        if (viewer != null) {
            // the page's background (colour or picture) shows through the web view
            webView.setBackgroundColor(Color.TRANSPARENT);
            ((AndroidKJViewer) viewer).changeViewBkg(this, true);
        }
    }

    @Override
    public boolean onViewerCmd(int cmdId) {
        // 105 and 117 scroll up one screen and, at the top, open the previous chapter at its end.
        // 106 and 116 scroll down and, at the bottom, open the next chapter at its start. pageUp
        // and pageDown return false when the page cannot scroll, which triggers the chapter
        // change. 121 and 122 switch chapters directly.
        switch (cmdId) {
        case 105:
        case 117:
            return webView.pageUp(false) || gotoChapter(chapterIndex - 1, true);
        case 106:
        case 116:
            return webView.pageDown(false) || gotoChapter(chapterIndex + 1, false);
        case 121:
            return gotoChapter(chapterIndex + 1, false);
        case 122:
            return gotoChapter(chapterIndex - 1, false);
        default:
            return false;
        }
    }

    @Override
    public void repaint(Rect dirtyRect) {
        // Posted so that the WebView is used on the UI thread; openCurrent picks up a book that
        // changed after activation.
        post(new Runnable() {
            @Override
            public void run() {
                openCurrent();
                webView.invalidate();
            }
        });
    }
}
