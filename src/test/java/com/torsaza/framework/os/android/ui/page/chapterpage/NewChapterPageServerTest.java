package com.torsaza.framework.os.android.ui.page.chapterpage;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.bookDetail;
import static com.torsaza.framework.testing.NbsTestSupport.chapterList;
import static com.torsaza.framework.testing.NbsTestSupport.engine;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.settle;
import static com.torsaza.framework.testing.NbsTestSupport.startReaderDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The reader's chapter list (NewChapterPage) against the NBS replacement server: a click asks for
 * the chapter's key (ChapterKeyCharge, downloadcachekey) and opens only a chapter the key was
 * granted for, cached with the key's right.
 */
@RunWith(RobolectricTestRunner.class)
public class NewChapterPageServerTest {
    private static final String BOOK = "1253527";
    private static final String BOOK_NAME = "星河旅人";

    private NBSServer server;
    private Activity activity;
    private NBSApi api;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        api = startReaderDevice("860000000000058");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ApplicationInfo.doc = null;
        reset(server);
    }

    /** Opens the book's first (free) chapter from the book store, then the reader's document of it. */
    private void openFirstChapter() throws Exception {
        NBSBookInfo info = bookDetail(activity, BOOK);
        // the book being read, with its chapters (openRead2 keeps it so), tells the reader the book
        info.vols = chapterList(activity, BOOK);
        BookInfoManager.getInstance().saveBookInfo(info);
        // the book store hands over the book with the chapter to read
        NBSBookInfo store = bookDetail(activity, BOOK);
        store.vols = new NBSBookVolumeSet();
        store.vols.add(info.vols.get(0));
        new ChargeCenter(activity).oneChapterRead(store);
        await("reader starts", () -> shadowOf(activity).peekNextStartedActivity() != null);
        String path = shadowOf(activity).getNextStartedActivity().getStringExtra(TorsaZaApp.EXTRA_FILE_PATH);
        KJViewer reader = engine();
        assertTrue(path, reader.openFile(path, null, 109));
        ApplicationInfo.doc = reader.doc;
    }

    private OnlineResourceItem cachedItem(int index) {
        return KOCFileUtil.readChapter(activity, api.getUserName(), BOOK_NAME, BOOK, index);
    }

    /** Clicks the chapter with this index (the list's header rows come first). */
    private static void click(NewChapterPage page, int index) {
        int headers = page.listView.getRefreshableView().getHeaderViewsCount();
        page.onItemClick(null, null, index + (headers > 0 ? headers : 0), 0);
    }

    @Test
    public void chapterClickOpensOnlyAGrantedChapterCachedWithItsKey() throws Exception {
        openFirstChapter();
        final NewChapterPage page = new NewChapterPage(activity);
        final int[] opened = {0};
        page.setOnChapeterListener(() -> opened[0]++);
        page.setInputParam(BOOK, 1, 4, BOOK_NAME);
        await("chapters listed", () -> page.volList != null && page.volList.size() == 4);

        // unpaid: the buy dialog (recharge, the balance being 0); cancelled, nothing opens or is cached
        Thread.sleep(600); // the page ignores a second click within 500 ms
        click(page, 2);
        await("buy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("充值", dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(0, opened[0]);
        assertEquals(Activity.RESULT_CANCELED, page.setResult(new Bundle()));
        assertFalse(KOCFileUtil.canOfflineRead(activity, api.getUserName(), BOOK_NAME, BOOK, 2));

        // free: the key is granted, the chapter cached with it (bought right) and opened
        Thread.sleep(600);
        click(page, 1);
        await("free chapter opens", () -> opened[0] == 1);
        assertEquals(Activity.RESULT_OK, page.setResult(new Bundle()));
        OnlineResourceItem item = cachedItem(1);
        assertNotNull(item);
        assertEquals(1, item.flag);
        assertEquals("3000-01-01", item.dateTime);
        assertFalse(item.key == null || item.key.isEmpty());
    }
}
