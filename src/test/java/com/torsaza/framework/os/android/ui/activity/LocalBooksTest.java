/*
 * Picks local books in OpenFileActivity the way the shelf's import starts it, then opens the
 * chosen paths in the reader: zip, epub, cbz, text, pdf and html. Each test writes its files in a
 * TemporaryFolder and runs against a shelf started in setUp and stopped in tearDown. browse stores
 * a file's path so the browser opens in that file's folder, click picks a row by its title, and
 * chosen reads the path the browser returns. A path into an archive is the archive's path, a bar,
 * then the entry's path. The remaining helpers open the reader, drive its chapter screen, taps and
 * keys, and walk view trees to collect text.
 */
package com.torsaza.framework.os.android.ui.activity;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.find;
import static com.torsaza.framework.testing.NbsTestSupport.frame;
import static com.torsaza.framework.testing.NbsTestSupport.idle;
import static com.torsaza.framework.testing.NbsTestSupport.moreMenu;
import static com.torsaza.framework.testing.NbsTestSupport.press;
import static com.torsaza.framework.testing.NbsTestSupport.startShelf;
import static com.torsaza.framework.testing.NbsTestSupport.stopShelf;
import static com.torsaza.framework.testing.NbsTestSupport.viewer;
import static com.torsaza.framework.testing.NbsTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ReadHistoryData;
import com.torsaza.framework.os.android.ui.main.AndroidEpubView;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewLocalChapterPage;
import com.torsaza.framework.os.android.ui.uicontrols.BookList;
import com.torsaza.framework.os.android.ui.uicontrols.CaptionBar2;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.os.android.ui.view.DropDownListView;
import com.torsaza.framework.os.android.util.PluginUtil;
import com.torsaza.framework.testing.NbsTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Local books picked in the file browser (the shelf's 导入) and read: the formats the browser
 * lists, and what the reader keeps of them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBooksTest {
    /**
     * A fresh folder for each test, deleted afterwards; every book is written under it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The shelf activity: it starts the browser and opens the readers, and it receives their
     * started intents.
     */
    private Activity host;

    @Before
    public void setUp() {
        host = startShelf();
    }

    @After
    public void tearDown() {
        stopShelf();
    }

    /** A zip holding the given entries (name, text, ...). */
    private File zip(String name, String... entries) throws Exception {
        // Entries come in name and text pairs, so their count must be even; for example,
        // zip("a.zip", "x.txt", "hi") writes one entry. Each text is written as UTF-8.
        File f = new File(tmp.getRoot(), name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        return f;
    }

    /** The browser started as the shelf's 导入 starts it, in the folder of the book read last. */
    private OpenFileActivity browse(File inFolder) throws Exception {
        // The stored path of the last book read decides which folder the browser opens in.
        StorageService.writeBookPath(host, inFolder.getAbsolutePath());
        ReadHistoryData.getInstance().openLocalBook(host);
        // openLocalBook starts the browser for a result; that intent is replayed into a real
        // activity.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        OpenFileActivity chooser = Robolectric.buildActivity(OpenFileActivity.class, intent).setup().get();
        // Gives the browser time to list the folder before any row is looked up.
        idle(300);
        return chooser;
    }

    /** Clicks the row titled title in the browser's list. */
    private static void click(OpenFileActivity chooser, String title) throws Exception {
        BookList books = find(chooser.getWindow().getDecorView(), FileList.class).getBookList();
        for (int i = 0; i < books.getListItemCount(); i++) {
            if (title.equals(books.getListItem(i).title)) {
                ListView list = (ListView) books.getListView().getRefreshableView();
                // The list places its header views before the items, so the item index is shifted
                // by the header count; for example, item 2 under one header is row 3.
                int row = list.getHeaderViewsCount() + i;
                list.performItemClick(list, row, row);
                idle(100);
                return;
            }
        }
        // Reached only when no row carries the title, so the test fails with the missing name.
        throw new AssertionError(title + " is not listed");
    }

    /** The reader opened on path as the shelf opens it, once its book is open. */
    private TorsaZaApp read(String path) throws Exception {
        TorsaZaApp reader = NbsTestSupport.read(host, path);
        // Lets the opened book settle before the caller inspects the viewer.
        idle(100);
        return reader;
    }

    private static String chosen(OpenFileActivity chooser) {
        // The browser finishes itself once a file is picked, and the picked path is in its result.
        assertTrue(chooser.isFinishing());
        return shadowOf(chooser).getResultIntent().getStringExtra(OpenFileActivity.OUTPUT_PARAM_PATH);
    }

    @Test
    public void zipAndEpubPickedInTheBrowserOpenInTheReader() throws Exception {
        File dir = tmp.getRoot();
        // A text inside a subfolder of the zip, next to a non-text entry; the browser lists the
        // text by its file name.
        zip("书.zip", "卷一/春.txt", "春眠不觉晓，处处闻啼鸟。\n", "封面.jpg", "x");
        zip("诗.epub", "mimetype", "application/epub+zip",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/>"
                        + "</rootfiles></container>",
                "OEBPS/content.opf", "<package><manifest><item id=\"c1\" href=\"c1.xhtml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/></spine></package>",
                "OEBPS/c1.xhtml", "<html><body><p>夜来风雨声，花落知多少。</p></body></html>");

        // the zip opens in the browser, which lists the text in it
        OpenFileActivity chooser = browse(new File(dir, "书.zip"));
        // Clicking the zip opens it like a folder; clicking the text then returns that text.
        click(chooser, "书.zip");
        click(chooser, "春.txt");
        String inZip = chosen(chooser);
        // The archive's path, a bar, and the entry's full path inside the zip.
        assertEquals(new File(dir, "书.zip").getAbsolutePath() + "|卷一/春.txt", inZip);
        KJViewer viewer = viewer(read(inZip));
        assertTrue(viewer.isFormat("ZIP"));
        assertTrue(((TextDocument) viewer.doc).getText(0, 100).contains("春眠不觉晓"));

        // The browser opens again in the same folder, where the epub lies next to the zip.
        chooser = browse(new File(dir, "书.zip"));
        click(chooser, "诗.epub");
        TorsaZaApp reader = read(chosen(chooser));
        assertTrue(viewer(reader).isFormat("EPUB"));
        AndroidEpubView epub = find(frame(reader), AndroidEpubView.class);
        assertEquals(View.VISIBLE, epub.getVisibility());
        String url = shadowOf((WebView) epub.getChildAt(0)).getLastLoadedUrl();
        assertNotNull(url);
        String page = new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))),
                StandardCharsets.UTF_8);
        assertTrue(page, page.contains("夜来风雨声"));
    }

    @Test
    public void pictureInACbzPickedInTheBrowserOpensAsAPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 PNG, written under two names so that the cbz holds two pictures.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        File cbz = new File(tmp.getRoot(), "画.cbz");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cbz));
        for (String name : new String[] {"p1.png", "p2.png"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(png.toByteArray());
            out.closeEntry();
        }
        out.close();

        OpenFileActivity chooser = browse(cbz);
        click(chooser, "画.cbz");
        click(chooser, "p2.png");
        String path = chosen(chooser);
        assertEquals(cbz.getAbsolutePath() + "|p2.png", path);
        KJViewer viewer = viewer(read(path));
        assertEquals(IDocument.DOC_TYPE_PIC, viewer.getDocType());
        assertTrue(viewer.isFormat("CBZ"));
        PicDocument doc = (PicDocument) viewer.doc;
        assertEquals(path, doc.getFullPath());
        // The document knows both pictures in the archive but shows the chosen one, and that shown
        // file holds the PNG's bytes.
        assertEquals(2, doc.getInnerFiles().size());
        String shown = doc.getCurrentImagePath();
        assertNotNull(shown);
        assertTrue(Arrays.equals(png.toByteArray(), Files.readAllBytes(Paths.get(shown))));

        // a bookmark on the picture turned to is there when the book is opened again
        assertTrue(viewer.onViewerCmd(105));
        ((AndroidKJViewer) viewer).onCmd_AddBookmark();
        // Opening the same path again reads back the stored bookmark.
        List<BookmarkWithContent> marks = viewer(read(path)).doc.getBookmarks();
        assertEquals(1, marks.size());
        assertEquals(0, marks.get(0).txtPos);
    }

    /** A text book of the given text, opened in the reader from the shelf. */
    private TorsaZaApp readText(String name, String text) throws Exception {
        // newFile fails if the name already exists in the folder, so a test must not reuse a name.
        File f = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return read(f.getAbsolutePath());
    }

    /** The chapter screen that the reader's chapter command opens. */
    private static ChapterAcitvity chapterScreen(TorsaZaApp reader) {
        ((AndroidKJViewer) viewer(reader)).onCmd_ShowChapter();
        // The chapter command starts ChapterAcitvity for a result, and that intent is replayed
        // here.
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ChapterAcitvity.class, intent).setup().get();
    }

    /** The texts of the rows of list, without its header and footer. */
    private static List<String> rows(ListView list) {
        // Measuring and a layout of 480 by 2000 let the adapter build its row views; rows are read
        // from the adapter, so rows that do not fit on screen count too.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<String>();
        // The adapter's count includes headers and footers; for example, 1 header, 3 items and 1
        // footer give a count of 5, and rows 1 to 3 are read.
        int end = list.getAdapter().getCount() - list.getFooterViewsCount();
        for (int i = list.getHeaderViewsCount(); i < end; i++) {
            texts.add(textOf(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /**
     * A TextView gives its text, and a group joins the texts of its children with spaces and trims
     * the result; any other view gives an empty string.
     */
    private static String textOf(View v) {
        if (v instanceof TextView) {
            return String.valueOf(((TextView) v).getText());
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(textOf(((ViewGroup) v).getChildAt(i))).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void chaptersOfATextAreGeneratedFromTheChapterPage() throws Exception {
        TorsaZaApp reader = readText("雨.txt", "第一章 出门\n雨停了。\n第二章 回家\n街灯亮了。\n");
        NewLocalChapterPage page = find(chapterScreen(reader).getWindow().getDecorView(), NewLocalChapterPage.class);
        ListView chapters = (ListView) find(page, PullToRefreshListView.class).getRefreshableView();
        // A plain text has no chapters until they are generated.
        assertEquals(0, rows(chapters).size());

        DropDownListView commands = find(page, DropDownListView.class);
        assertEquals(View.VISIBLE, commands.getVisibility());
        ListView list = find(commands, ListView.class);
        // The command row is found by its text in the drop-down list.
        int row = rows(list).indexOf("按章生成");
        list.performItemClick(list, row, row);
        // Generation runs in the background; the wait ends once the open document has its two
        // chapters.
        await("the chapters were not generated", () -> ApplicationInfo.doc.getChapters().size() == 2);
        idle(100);
        assertEquals(Arrays.asList("第一章 出门", "第二章 回家"), rows(chapters));
    }

    @Test
    public void bookmarksTabShowsEachBookmarksText() throws Exception {
        // Adds one bookmark at the reading position, which is the start of the text.
        TorsaZaApp reader = readText("灯.txt", "街灯一盏一盏亮起来。\n");
        ((AndroidKJViewer) viewer(reader)).onCmd_AddBookmark();
        ChapterAcitvity screen = chapterScreen(reader);
        // Clicks every TextView labelled 书签, which switches the screen to its bookmarks tab.
        for (TextView tab : views(screen.getWindow().getDecorView(), TextView.class)) {
            if ("书签".equals(String.valueOf(tab.getText()))) {
                tab.performClick();
            }
        }
        List<String> marks = null;
        for (ListView list : views(screen.getWindow().getDecorView(), ListView.class)) {
            // Only the shown list belongs to the selected tab; if several are shown, the last one
            // found wins.
            if (list.isShown()) {
                marks = rows(list);
            }
        }
        assertEquals(Arrays.asList("街灯一盏一盏亮起来。"), marks);
    }

    /**
     * Collects v and all its descendants of the class, depth-first, each parent before its
     * children.
     */
    private static <T extends View> List<T> views(View v, Class<T> cls) {
        List<T> found = new ArrayList<T>();
        if (cls.isInstance(v)) {
            found.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) v).getChildAt(i), cls));
            }
        }
        return found;
    }

    @Test
    public void pdfPickedInTheBrowserGoesToThePluginOnlyWhileItIsOn() throws Exception {
        // An empty file is enough: only its name and type decide where it goes.
        File pdf = tmp.newFile("图.pdf");
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = PluginUtil.PDF_PLUGIN_PACKAGE;
        // Installing a package under the plugin's name makes the app find the PDF plugin present.
        shadowOf(host.getPackageManager()).installPackage(plugin);

        OpenFileActivity chooser = browse(pdf);
        click(chooser, "图.pdf");
        String path = chosen(chooser);
        // the shelf opens what the browser returns (Home2Activity hands it to startReader)
        AllBookShelfRefactor shelf = new AllBookShelfRefactor(host);
        shelf.startReader(path);
        Intent started = shadowOf(host).getNextStartedActivity();
        // The pdf goes to the plugin's package with the pdf type, not to the built-in reader.
        assertEquals(PluginUtil.PDF_PLUGIN_PACKAGE, started.getPackage());
        assertEquals("application/pdf", started.getType());

        // switched off in the reader's plugin settings, the browser no longer lists it
        TorsaZaApp reader = readText("a.txt", "文字。\n");
        // The plugin settings are reached from a reader's more-menu, where the PDF box is clicked
        // to switch it off.
        moreMenu(reader, "官方插件");
        for (CheckBox box : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class)) {
            if ("PDF 阅读插件".equals(String.valueOf(box.getText()))) {
                box.performClick();
            }
        }
        assertFalse(ApplicationInfo.setting.pluginSetting.pdfIsEnable);
        // Browsing the same folder again: the a.txt written by readText is listed, but the pdf is
        // not.
        BookList books = find(browse(pdf).getWindow().getDecorView(), FileList.class).getBookList();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < books.getListItemCount(); i++) {
            titles.add(books.getListItem(i).title);
        }
        assertTrue(titles.toString(), titles.contains("a.txt") && !titles.contains("图.pdf"));
    }

    @Test
    public void wholeBookDownloadOfALocalBookIsUnsupported() throws Exception {
        TorsaZaApp reader = readText("溪.txt", "山下兰芽短浸溪。\n");
        press(find(frame(reader), CaptionBar2.class), "下载");
        View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The download dialog shows the whole-book download tip.
        assertNotNull(withText(dlg, host.getString(R.string.entire_download_tip)));
        withText(dlg, "整本下载").performClick();
        // Runs the main looper so that the toast posted by the click appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("本书不支持整本下载", ShadowToast.getTextOfLatestToast());
    }

    /** 更多 → 背景图片 of a web page: the picture chosen in the gallery becomes the reader's page background. */
    @Test
    public void backgroundPictureChosenFromTheMoreMenuBecomesThePageBackground() throws Exception {
        File html = tmp.newFile("景.html");
        Files.write(html.toPath(), "<html><body><p>远山</p></body></html>".getBytes(StandardCharsets.UTF_8));
        TorsaZaApp reader = read(html.getAbsolutePath());
        moreMenu(reader, "背景图片");
        // The reader asks the gallery for a picture with ACTION_PICK.
        ShadowActivity.IntentForResult pick = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // the gallery gives the picture chosen, its path in the answer's second column
        File picture = tmp.newFile("山.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
        Uri picked = Uri.parse("content://gallery.example/picture/7");
        // The resolver answers the picked address with a cursor whose column 1 holds the file
        // path; returning true from moveToFirst and an empty close are enough for the reader's
        // lookup.
        shadowOf(reader.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return column == 1 ? picture.getPath() : null;
            }

            @Override
            public void close() {
            }
        });
        // Delivers the gallery's answer to the reader as if the picture had been chosen.
        shadowOf(reader).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The path is stored in the theme's background at once, while the bitmap background is set
        // only after the looper runs.
        assertEquals(picture.getPath(), viewer(reader).setting.txtTheme.bkg.imgName);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AndroidKJViewer) viewer(reader)).getActiveView().getBackground() instanceof BitmapDrawable);
    }

    /** A tap on the reader's page at the given parts of its width and height. */
    private static void tap(TorsaZaApp reader, float fx, float fy) throws Exception {
        Thread.sleep(350); // a tap within 300 ms of the last is dropped
        View page = frame(reader);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        // fx and fy are fractions of the page's size; for example, 0.9 on a 480-wide page at x 0
        // gives x 432.
        float x = at[0] + page.getWidth() * fx;
        float y = at[1] + page.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    private static void key(TorsaZaApp reader, int code) {
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Runs the main looper so that the page turn caused by the key takes effect before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void epubAndHtmlPagesTurnWithTapsAndKeysAndTheMiddleShowsTheBars() throws Exception {
        File epub = zip("诗.epub", "mimetype", "application/epub+zip",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/>"
                        + "</rootfiles></container>",
                "content.opf", "<package><manifest><item id=\"a\" href=\"a.xhtml\"/><item id=\"b\" href=\"b.xhtml\"/>"
                        + "</manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>",
                "a.xhtml", "<html><body><p>春晓</p></body></html>",
                "b.xhtml", "<html><body><p>夜来风雨声</p></body></html>");
        TorsaZaApp reader = read(epub.getAbsolutePath());
        WebView web = (WebView) find(frame(reader), AndroidEpubView.class).getChildAt(0);
        CaptionBar2 bar = find(frame(reader), CaptionBar2.class);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("a.xhtml"));
        assertEquals(View.GONE, bar.getVisibility());
        // On a first reading a guide to the tap zones covers the page; a tap in the middle removes
        // it.
        if (withText(frame(reader), "点击中间\n打开菜单") != null) {
            tap(reader, 0.5f, 0.5f); // the first reading's guide to the tap zones, tapped away
        }

        // A tap on the right part turns forward to the second chapter; volume up turns back,
        // volume down turns forward, and a tap on the left part turns back.
        tap(reader, 0.9f, 0.5f);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("b.xhtml"));
        key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("a.xhtml"));
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("b.xhtml"));
        tap(reader, 0.1f, 0.5f);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("a.xhtml"));
        // A tap in the middle shows the caption bar instead of turning a page.
        tap(reader, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, bar.getVisibility());

        File html = tmp.newFile("页.html");
        Files.write(html.toPath(), "<html><body><p>床前明月光</p></body></html>".getBytes(StandardCharsets.UTF_8));
        // An html page opens with the bar hidden, and a tap in the middle shows it the same way.
        reader = read(html.getAbsolutePath());
        bar = find(frame(reader), CaptionBar2.class);
        assertEquals(View.GONE, bar.getVisibility());
        tap(reader, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
