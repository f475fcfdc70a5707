/*
 * Drives the reading engine end to end on a generated UTF-8 TXT book. KJViewer opens it on a
 * 320×480 view, TextDocument lays it out into TextPage objects, and the tests page forward and
 * back, jump by percent or position, search, and keep bookmarks, annotations and chapters. setUp
 * builds forty chapters of mixed Chinese and English with CRLF line ends; only chapter 27 holds
 * the extra sentence with 青铜罗盘 that the search and annotation tests look for. Storage is started
 * before each test and stopped after it, and one test restarts it so that marks must come back
 * from storage rather than from memory.
 */
package com.torsaza.framework.model.viewer;

import static com.torsaza.framework.testing.NbsTestSupport.engine;
import static com.torsaza.framework.testing.NbsTestSupport.startStorage;
import static com.torsaza.framework.testing.NbsTestSupport.stopStorage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The reading engine: a TXT file opened by the viewer, laid out into pages by the setting, turned,
 * searched and marked; bookmarks and annotations kept through StorageService.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private String text;
    private String path;

    @Before
    public void setUp() throws Exception {
        // The returned Context is kept because the bookmark test needs it to restart
        // StorageService.
        context = startStorage();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 40; i++) {
            sb.append("第").append(i).append("章 旅途\r\n");
            sb.append("    晨雾从山谷里升起来，车队沿着河岸缓缓前行，领航员看着远处的灯塔，想起了第")
                    .append(i).append("个夜晚。The caravan moved slowly along the river bank, counting stars.\r\n");
            // This is the only occurrence of 青铜罗盘, so a search has exactly one match to find.
            if (i == 27) {
                sb.append("她在箱底找到了那枚青铜罗盘。\r\n");
            }
            sb.append("\r\n");
        }
        text = sb.toString();
        // Tests that need another book overwrite text and path before calling open, which always
        // reads path.
        path = write("旅途.txt", text, "UTF-8");
    }

    private String write(String name, String content, String charset) throws Exception {
        File f = tmp.newFile(name);
        FileOutputStream os = new FileOutputStream(f);
        os.write(content.getBytes(charset));
        os.close();
        return f.getAbsolutePath();
    }

    @After
    public void tearDown() {
        stopStorage();
    }

    /**
     * Each call builds a fresh engine with a default ViewerSetting in which only the font size
     * differs, so page counts at two sizes are comparable; the first page begins at 0.
     */
    private KJViewer open(int fontSize) {
        KJViewer v = engine();
        v.setting = new ViewerSetting();
        v.setting.txtTheme.font.size = fontSize;
        v.setting.setViewRect(new Rect(0, 0, 320, 480));
        assertTrue(v.openFile(path, new Bookmark(0, 0), 109));
        return v;
    }

    private static TextPage page(KJViewer v) {
        return ((TextDocument) v.doc).getPage();
    }

    /** Begin positions of all pages, paging forward from the start. */
    private static List<Long> pageStarts(KJViewer v) {
        List<Long> starts = new ArrayList<Long>();
        starts.add(page(v).beginPos);
        // turnPage returns false at the end, so the list ends with the last page's start.
        while (v.turnPage(true)) {
            starts.add(page(v).beginPos);
        }
        return starts;
    }

    @Test
    public void pagesHoldAllTextOnceInOrderAndTurnBackToTheSamePages() {
        KJViewer v = open(20);
        // Reading back the whole document must give exactly the string that was written, CRLFs
        // included.
        assertEquals(text, ((TextDocument) v.doc).getText(0, Long.MAX_VALUE));
        List<Long> shown = new ArrayList<Long>();
        List<Long> starts = new ArrayList<Long>();
        long lastEnd = 0;
        do {
            TextPage p = page(v);
            // Each page starts where the previous one ended, and the first one starts at 0.
            assertEquals("pages follow one another", lastEnd, p.beginPos);
            starts.add(p.beginPos);
            for (TextLine line : p.lines) {
                for (int i = 0; i < line.size; i++) {
                    // Slots with a negative textPos have no source position and are not checked.
                    if (line.textPos[i] >= 0) {
                        assertEquals(text.charAt((int) line.textPos[i]), line.text[i]);
                        shown.add(line.textPos[i]);
                    }
                }
            }
            lastEnd = p.endPos;
        } while (v.turnPage(true));
        assertTrue(starts.size() > 5);
        assertTrue(((TextDocument) v.doc).isEndOfFile());
        assertEquals(100f, v.doc.getPercent(), 0.001f);
        // every visible character once, in order
        int k = 0;
        for (int pos = 0; pos < text.length(); pos++) {
            char c = text.charAt(pos);
            // Whitespace, including the ideographic space U+3000, may be dropped or shown by the
            // layout, so any shown entries at such a position are skipped without being required.
            if (Character.isWhitespace(c) || c == '\u3000') {
                while (k < shown.size() && shown.get(k) == pos) {
                    k++;
                }
                continue;
            }
            // Every other character must be the next shown entry: a missing one fails here, and a
            // repeated one makes the following position fail.
            assertTrue("character " + pos + " '" + c + "' shown", k < shown.size() && shown.get(k) == pos);
            k++;
        }
        // k reaching the end of shown means nothing was shown beyond the text.
        assertEquals(shown.size(), k);

        // back again page by page: the same pages in reverse
        for (int i = starts.size() - 2; i >= 0; i--) {
            assertTrue(v.turnPage(false));
            assertEquals(starts.get(i).longValue(), page(v).beginPos);
        }
        assertFalse(v.turnPage(false));
        assertTrue(((TextDocument) v.doc).isBeginOfFile());

        // back from a page reached by a jump (no pages turned before it), then forward again
        v.gotoPercent(50);
        long mid = page(v).beginPos;
        assertTrue(v.turnPage(false));
        TextPage before = page(v);
        assertEquals(mid, before.endPos);
        assertTrue(before.beginPos < mid);
        assertTrue(v.turnPage(true));
        assertEquals(mid, page(v).beginPos);

        // keeping the last line: the page before ends with this page's first line
        v.setting.txtSetting.saveLastLine = true;
        v.gotoPercent(50);
        assertTrue(v.turnPage(false));
        TextPage prev = page(v);
        assertEquals(mid, prev.lines.get(prev.lines.size() - 1).beginPos);
        assertTrue(v.turnPage(true));
        assertEquals(mid, page(v).beginPos);
    }

    @Test
    public void gbkFileAndLongParagraphsPageBothWays() throws Exception {
        // a GBK file (the common Chinese TXT) reads as the same text
        text = text.substring(0, 600);
        path = write("旅途gbk.txt", text, "GBK");
        KJViewer v = open(20);
        assertEquals(text, ((TextDocument) v.doc).getText(0, Integer.MAX_VALUE));

        // one paragraph longer than the forced break, between blank lines
        StringBuilder sb = new StringBuilder("序\n\n\n");
        for (int i = 0; i < 700; i++) {
            sb.append("长夜漫漫").append(i % 10);
        }
        sb.append("\n\n\n尾声。\n");
        text = sb.toString();
        path = write("长段.txt", text, "UTF-8");
        // open reads the new path, so v now shows the long-paragraph book.
        v = open(24);
        List<Long> starts = new ArrayList<Long>();
        long end = 0;
        do {
            assertEquals(end, page(v).beginPos);
            starts.add(page(v).beginPos);
            end = page(v).endPos;
        } while (v.turnPage(true));
        assertEquals(text.length(), end);
        for (int i = starts.size() - 2; i >= 0; i--) {
            assertTrue(v.turnPage(false));
            assertEquals(starts.get(i).longValue(), page(v).beginPos);
        }
        // from a jump into the middle of the long paragraph, back then forward meet again
        v.doc.setCurPos(3000);
        long mid = page(v).beginPos;
        assertTrue(v.turnPage(false));
        assertEquals(mid, page(v).endPos);
        assertTrue(v.turnPage(true));
        assertEquals(mid, page(v).beginPos);
    }

    @Test
    public void largerFontGivesMorePagesAndKeepsThePosition() {
        // The same book is paged through at sizes 20 and 32, and the larger font must need more
        // pages.
        int small = pageStarts(open(20)).size();
        KJViewer v = open(32);
        int large = pageStarts(v).size();
        assertTrue(small + " pages at 20, " + large + " at 32", large > small);

        // a position is found again: the page shown holds it
        long pos = text.indexOf("第27个夜晚");
        v.doc.setCurPos(pos);
        assertTrue(page(v).beginPos <= pos && pos < page(v).endPos);
        // a smaller font lays out again around the same place
        v.setting.txtTheme.font.size = 16;
        // fireChangeThemeEvent lays the pages out again after the size change, and the page shown
        // must still contain pos.
        v.fireChangeThemeEvent(null);
        assertTrue(page(v).beginPos <= pos && pos < page(v).endPos);

        v.gotoPercent(50);
        long half = text.length() / 2;
        // A percent jump need not land on a page holding the exact midpoint, so 40 characters of
        // slack past endPos are allowed.
        assertTrue(page(v).beginPos <= half && half < page(v).endPos + 40);
        v.gotoPercent(100);
        assertTrue(((TextDocument) v.doc).isEndOfFile());
        assertEquals(text.length(), page(v).endPos);
        // This command is expected to return to the first page, whose beginPos is 0.
        v.onViewerCmd(113);
        assertEquals(0, page(v).beginPos);
    }

    @Test
    public void searchFindsAndSelectsTheWordForwardAndBack() {
        KJViewer v = open(20);
        TextDocument d = (TextDocument) v.doc;
        long at = text.indexOf("青铜罗盘");
        assertTrue(d.findNext("青铜罗盘", true, true));
        assertEquals(at, d.getSelection().begin);
        assertEquals("青铜罗盘", d.getSelectedText());
        // The search also moves the view, so the selected match lies on the page shown.
        assertTrue(page(v).beginPos <= at && at < page(v).endPos);
        // With a single occurrence, the call with the last argument false finds no other match.
        assertFalse(d.findNext("青铜罗盘", true, false));

        // English is found whatever the case; backward from the end finds the last one
        assertTrue(d.findNext("COUNTING STARS", false, true));
        // The upper-case query matches the lower-case text, and the match found is the last
        // occurrence.
        assertEquals(text.lastIndexOf("counting stars"), d.getSelection().begin);
        assertTrue(d.findNext("counting stars", false, false));
        // The phrase is 14 characters and occurrences are far apart, so lastIndexOf from begin +
        // 13 returns the occurrence starting at begin only if the selection sits on a real match.
        assertEquals(text.lastIndexOf("counting stars", (int) d.getSelection().begin + 13),
                d.getSelection().begin);
        // A word that is not in the text gives false.
        assertFalse(d.findNext("不存在的词", true, true));
    }

    @Test
    public void bookmarksAndAnnotationsAreKeptThroughStorage() {
        KJViewer v = open(20);
        // Two turns place the bookmark on the third page rather than at position 0.
        v.turnPage(true);
        v.turnPage(true);
        TextDocument d = (TextDocument) v.doc;
        BookmarkWithContent bm = d.getBookmark();
        assertTrue(d.addBookmark(bm, false));
        // A second bookmark at the same position is refused.
        assertFalse("same place twice", d.addBookmark(d.getBookmark(), false));
        d.saveBookmarks(false);

        long at = text.indexOf("青铜罗盘");
        // Selects the four characters of 青铜罗盘; addAnnotation marks the current selection.
        d.setSelection(new TextRange(at, at + 4));
        Annotation anno = d.addAnnotation("罗盘", 0xffff0000);
        // the chapters found in the text are kept with the book
        assertTrue(d.canBuildChapters());
        // Chapters are found by headings between '第' and '章'; index 26 is chapter 27 because the
        // list is zero-based.
        ArrayList<BookmarkWithContent> chapters = KJViewer.findAllChapter(StorageService.instance(), path, '第', '章');
        assertEquals(40, chapters.size());
        assertEquals(text.indexOf("第27章"), chapters.get(26).txtPos);
        d.setChapters(chapters);
        d.saveChapters();
        assertNotNull(anno);
        d.saveAnnotations();
        v.exit(true);

        // Restarting the service drops what it held in memory, so the checks below read only what
        // was saved.
        StorageService.stopService();
        StorageService.startService(context);
        KJViewer again = open(20);
        TextDocument d2 = (TextDocument) again.doc;
        List<BookmarkWithContent> marks = d2.getBookmarks();
        assertEquals(1, marks.size());
        assertEquals(bm.txtPos, marks.get(0).txtPos);
        assertEquals(bm.content, marks.get(0).content);
        // at + 2 lies inside the annotated range at..at + 4, so intersect must return this
        // annotation.
        Annotation read = d2.getAnnotations().intersect(at + 2);
        assertNotNull(read);
        assertEquals(at, read.range.begin);
        assertEquals(at + 4, read.range.end);
        assertEquals("罗盘", read.desc);
        assertEquals(0xffff0000, read.color);
        assertEquals(40, d2.getChapters().size());
        // A position inside chapter 27's body gives that chapter's heading as the name, without
        // its line end.
        d2.setCurPos(text.indexOf("第27个夜晚"));
        assertEquals("第27章 旅途", d2.getBookmark().mChapterName);
    }
}
