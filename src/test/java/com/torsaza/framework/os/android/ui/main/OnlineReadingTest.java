package com.torsaza.framework.os.android.ui.main;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.clearOnlineBook;
import static com.torsaza.framework.testing.NbsTestSupport.find;
import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.press;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.settle;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static com.torsaza.framework.testing.NbsTestSupport.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.DRMService;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.activity.ChapterAcitvity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;


/**
 * An online book from the book store's "online read": the reader fetches each free chapter from the
 * server as the pages turn, an unbought chapter (paged to, tapped in the chapter list or asked for
 * directly) ends in the buy prompt without its text, and the book reopens at the chapter left.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineReadingTest {
    private static final String BOOK = "1253527";
    private static final String BOOK_NAME = "星河旅人";

    private NBSServer server;
    private Context context;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = startDevice("860000000000017", false);
        DRMService.startService(context);
        ApplicationInfo.loadHistory(context);
        login(context);
        assertTrue(ApplicationInfo.nbsApi.isLogin());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // JSCatch's guard against double clicks is static: a click of an earlier test must not
        // swallow the first one here
        JSCatch.setClickTime(0);
    }

    @After
    public void tearDown() {
        clearOnlineBook(); // leave no cache for later tests of the same book
        reset(server);
        ApplicationInfo.history = null;
        ApplicationInfo.setting = new ViewerSetting();
    }

    /** Idles until chapter index is open in the viewer (or 10 s have passed). */
    private static void awaitChapter(KJViewer v, int index) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!(v.isOpen() && v.doc.getCurOpenInnerFileIndex() == index) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("chapter " + index + " did not open", v.isOpen());
        assertEquals(index, v.doc.getCurOpenInnerFileIndex());
    }

    private ActivityController<TorsaZaApp> openReader(String path) {
        assertTrue(ApplicationInfo.openReader(host, path));
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TorsaZaApp.class, intent).setup();
    }

    private static String text(KJViewer v) {
        return ((TextDocument) v.doc).getText(0, Integer.MAX_VALUE);
    }

    /** The book store's "online read" of a chapter (oid from 1); the reader it starts, if any. */
    private Intent onlineRead(int oid) throws Exception {
        new JSCatch(host).OnlineRead("0", "{\"dt\":[{\"bid\":\"" + BOOK + "\",\"bn\":\"" + BOOK_NAME
                + "\",\"vct\":4,\"uat\":\"chapter\",\"vid\":\"" + BOOK + "0" + oid + "\",\"oid\":" + oid + "}]}");
        await("reader or buy prompt", () -> shadowOf(host).peekNextStartedActivityForResult() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** Waits for the buy prompt with the server's words, and cancels it. */
    private static void cancelBuyPrompt() throws Exception {
        await("buy prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("收费章节，购买后才能阅读", shadowOf(dlg).getMessage().toString());
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowAlertDialog.reset();
        settle();
    }

    @Test
    public void chaptersAreFetchedInTurnThePaidOneAsksToBuyAndTheBookReopensWhereLeft() throws Exception {
        Intent started = onlineRead(1);
        String kot = started.getStringExtra(TorsaZaApp.EXTRA_FILE_PATH);
        kot = kot.substring(0, kot.indexOf('|'));
        ActivityController<TorsaZaApp> c = Robolectric.buildActivity(TorsaZaApp.class, started).setup();
        KJViewer v = viewer(c);
        awaitChapter(v, 0);
        assertTrue(text(v).contains("领航员许岚"));
        String user = ApplicationInfo.nbsApi.getUserName();
        // past the end of the chapter: the next one, fetched from the server and cached
        v.onViewerCmd(106);
        awaitChapter(v, 1);
        assertTrue(text(v).contains("废弃的航道"));
        assertTrue(KOCFileUtil.canOfflineRead(context, user, BOOK_NAME, BOOK, 1));
        // the third chapter is not bought: the buy prompt, and it does not open
        v.onViewerCmd(106);
        cancelBuyPrompt();
        assertFalse(KOCFileUtil.canOfflineRead(context, user, BOOK_NAME, BOOK, 2));
        assertTrue(v.isOpen());
        assertEquals(1, v.doc.getCurOpenInnerFileIndex());
        assertTrue(text(v).contains("废弃的航道"));

        // the chapter list marks free and paid chapters; a paid one tapped asks to buy
        ((AndroidKJViewer) v).onCmd_ShowChapter();
        ShadowActivity.IntentForResult list = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(111, list.requestCode);
        ChapterAcitvity chapters = Robolectric.buildActivity(ChapterAcitvity.class, list.intent).setup().get();
        final ListView lv = find(chapters.getWindow().getDecorView(), ListView.class);
        await("chapters listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getHeaderViewsCount()
                - lv.getFooterViewsCount() == 4);
        String[] marks = {"免费 已下载", "免费 已下载", "收费", "收费"};
        for (int i = 0; i < 4; i++) {
            View row = lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
            assertEquals(marks[i], ((TextView) row.findViewById(R.id.tv_chapter_state)).getText().toString());
        }
        Thread.sleep(600); // a second click within 500 ms is ignored
        lv.performItemClick(lv, lv.getHeaderViewsCount() + 3, 0);
        cancelBuyPrompt();
        assertFalse(chapters.isFinishing());
        assertFalse(KOCFileUtil.canOfflineRead(context, user, BOOK_NAME, BOOK, 3));
        chapters.finish();
        c.pause().stop().destroy();
        int n = 0;
        for (BookUrl u : StorageService.instance().loadReadHistory().records) {
            if (u.url.startsWith(kot)) {
                n++;
                assertEquals("one history record, at the chapter left", kot + "|1", u.url);
            }
        }
        assertEquals(1, n);

        // the book opened without a chapter continues at the chapter left
        ActivityController<TorsaZaApp> again = openReader(kot);
        awaitChapter(viewer(again), 1);
        again.pause().stop().destroy();
    }

    @Test
    public void aFreeChapterTappedInTheChapterListIsFetchedAndOpened() throws Exception {
        ActivityController<TorsaZaApp> c = Robolectric.buildActivity(TorsaZaApp.class, onlineRead(1)).setup();
        KJViewer v = viewer(c);
        awaitChapter(v, 0);
        ((AndroidKJViewer) v).onCmd_ShowChapter();
        ShadowActivity.IntentForResult list = shadowOf(c.get()).getNextStartedActivityForResult();
        final ChapterAcitvity chapters = Robolectric.buildActivity(ChapterAcitvity.class, list.intent).setup().get();
        final ListView lv = find(chapters.getWindow().getDecorView(), ListView.class);
        await("chapters listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getHeaderViewsCount()
                - lv.getFooterViewsCount() == 4);
        assertFalse(KOCFileUtil.canOfflineRead(context, ApplicationInfo.nbsApi.getUserName(), BOOK_NAME, BOOK, 1));
        Thread.sleep(600); // a second click within 500 ms is ignored
        lv.performItemClick(lv, lv.getHeaderViewsCount() + 1, 0);
        // the chapter is fetched, and the list closes with it for the reader to open
        await("the list closes with the chapter", chapters::isFinishing);
        shadowOf(c.get()).receiveResult(list.intent, shadowOf(chapters).getResultCode(), shadowOf(chapters).getResultIntent());
        awaitChapter(v, 1);
        assertTrue(text(v).contains("废弃的航道"));
        c.pause().stop().destroy();
    }

    @Test
    public void readingAloudGoesOnIntoTheNextChapter() throws Exception {
        ActivityController<TorsaZaApp> c = Robolectric.buildActivity(TorsaZaApp.class, onlineRead(1)).setup();
        KJViewer v = viewer(c);
        awaitChapter(v, 0);
        ShadowTextToSpeech engine = ReaderActivityTest.listen(ReaderActivityTest.frame(c));
        assertTrue(engine.getLastSpokenText().contains("领航员许岚"));
        // the chapter read, the next one is fetched and read; the third is not bought
        cancelBuyPrompt();
        assertEquals(1, v.doc.getCurOpenInnerFileIndex());
        assertTrue(String.join("", engine.getSpokenTextList()).contains("废弃的航道"));
        c.pause().stop().destroy();
    }

    @Test
    public void aPaidChapterAskedForDirectlyAsksToBuyAndShowsNoText() throws Exception {
        assertNull("no reader for an unpaid chapter", onlineRead(3));
        cancelBuyPrompt();
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertFalse(KOCFileUtil.canOfflineRead(context, ApplicationInfo.nbsApi.getUserName(), BOOK_NAME, BOOK, 2));
    }

    /** 下载 in the reader of a book with copyright: the batch download of the chapters after this one. */
    @Test
    public void downloadInTheReaderOfABookWithCopyrightOffersItsBatchDownload() throws Exception {
        ActivityController<TorsaZaApp> c = Robolectric.buildActivity(TorsaZaApp.class, onlineRead(1)).setup();
        awaitChapter(viewer(c), 0);
        press(c.get().getWindow().getDecorView(), "下载");
        AlertDialog batch = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("批量下载", shadowOf(batch).getTitle().toString());
        ListView counts = batch.getListView();
        assertEquals("后面全部 3 章", counts.getItemAtPosition(counts.getCount() - 1));
        c.pause().stop().destroy();
    }
}
