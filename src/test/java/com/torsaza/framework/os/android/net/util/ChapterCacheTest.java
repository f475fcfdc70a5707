/*
 * Tests the per-device chapter cache against NBSServer. setUp starts the server and a device with
 * one IMEI, restarts DRMService for that IMEI, and logs in. The test fetches the book detail and
 * caches chapter 0 through CacheManager. It then reads the chapter back in two ways: through
 * KOCFileUtil, and through a KJViewer opened on the "<book>.kot|index" path. device() switches the
 * IMEI mid-test and switches it back. tearDown clears the online book and resets the server, so
 * later tests of the same book start with no cache.
 */
package com.torsaza.framework.os.android.net.util;

import static com.torsaza.framework.testing.NbsTestSupport.bookDetail;
import static com.torsaza.framework.testing.NbsTestSupport.clearOnlineBook;
import static com.torsaza.framework.testing.NbsTestSupport.engine;
import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.DRMService;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.CacheManager;
import com.torsaza.framework.testing.NbsTestSupport.Result;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The online chapter cache: a chapter fetched from the NBS replacement is written as this device's
 * .koc file and read back by the reader (KJTextFileKot through KOCFileUtil); on another device the
 * same file is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterCacheTest {
    private static final String BOOK = "1253527";
    private static final String DEVICE = "860000000000017";

    private NBSServer server;
    private Context context;

    /**
     * Stops DRMService, sets the shadow TelephonyManager's device id, then starts the service
     * again. The assertions expect cache checks to follow the id in effect after this call.
     */
    private void device(String imei) {
        DRMService.stopService();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(imei);
        DRMService.startService(context);
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = startDevice(DEVICE, false);
        device(DEVICE);
        login(context);
    }

    @After
    public void tearDown() {
        clearOnlineBook(); // leave no cache for later tests of the same book
        reset(server);
    }

    /** Opens chapter index of the book as the reader does: "<cache>/<user>/<book>.kot|index". */
    private String openChapter(String bookName, int index) {
        KJViewer v = open(bookName, index);
        // It returns the chapter's whole text, from 0 to Integer.MAX_VALUE, or null when the file
        // could not be opened. Null is how the test detects an uncached chapter or a refused
        // device.
        return v == null ? null : ((TextDocument) v.doc).getText(0, Integer.MAX_VALUE);
    }

    private KJViewer open(String bookName, int index) {
        KJViewer v = engine();
        String path = StorageService.getOnlineCacheDir() + "/" + ApplicationInfo.nbsApi.getUserName() + "/"
                + bookName + ".kot|" + index;
        // A false result from openFile is turned into null instead of an assertion failure, so
        // callers can expect null.
        if (!v.openFile(path, null, 109)) {
            return null;
        }
        assertTrue(v.isFormat("KOT"));
        return v;
    }

    @Test
    public void chapterCacheReadsBackOnThisDeviceOnly() throws Exception {
        NBSBookInfo info = bookDetail(context, BOOK);
        // The book info is saved before the OnlineResource is built from it and cached.
        BookInfoManager.getInstance().saveBookInfo(info);
        OnlineResource res = OnlineResourceFactory.getOnlineResource(info);

        // the free first chapter is fetched and cached
        Result cached = new Result();
        CacheManager.getInstance().setOnlineResouce(res);
        // Chapter index 0 is cached, and the fetched OnlineResourceItem arrives in cached as the
        // result data.
        CacheManager.getInstance().startCache(0, cached);
        OnlineResourceItem item = (OnlineResourceItem) cached.await().data;
        assertNotNull(item);
        String userName = ApplicationInfo.nbsApi.getUserName();
        // For the same first chapter, isSingleKocExist is given 1 while canOfflineRead is given 0.
        // Index 1 in canOfflineRead is the uncached second chapter.
        assertTrue(KOCFileUtil.isSingleKocExist(context, userName, res.name, 1));
        assertTrue(KOCFileUtil.canOfflineRead(context, userName, res.name, BOOK, 0));
        assertFalse(KOCFileUtil.canOfflineRead(context, userName, res.name, BOOK, 1));
        // A wrong book id makes the same cached file unreadable offline.
        assertFalse("another book's id", KOCFileUtil.canOfflineRead(context, userName, res.name, "999", 0));

        // the reader opens it from the file alone
        String text = openChapter(res.name, 0);
        assertNotNull(text);
        assertTrue(text.contains("领航员许岚"));
        assertNull("chapter not cached", openChapter(res.name, 1));

        // a bookmark in the online book is kept under its net book id
        TextDocument d = (TextDocument) open(res.name, 0).doc;
        // The net book id is the numeric form of the book id string.
        assertEquals(Long.parseLong(BOOK), d.getNetBookId());
        // The document moves to the end of the chapter, and the bookmark taken there must still
        // belong to chapter 0.
        d.gotoPercent(100);
        BookmarkWithContent bm = d.getBookmark();
        assertEquals(0, bm.mChapterIndex);
        assertTrue(d.addBookmark(bm, true));
        // The bookmarks are saved, then a fresh viewer reopens the file, so the check reads them
        // from storage rather than from this document.
        d.saveBookmarks(true);
        List<BookmarkWithContent> marks = ((TextDocument) open(res.name, 0).doc).getBookmarks();
        assertEquals(1, marks.size());
        assertEquals(bm.txtPos, marks.get(0).txtPos);
        assertEquals(bm.mChapterName, marks.get(0).mChapterName);

        // the same file on another device is refused
        device("860000000000025");
        assertFalse(KOCFileUtil.canOfflineRead(context, userName, res.name, BOOK, 0));
        assertNull(KOCFileUtil.readChapter(context, userName, res.name, BOOK, 0));
        assertNull(openChapter(res.name, 0));

        // Switching back proves the file itself was left intact by the refusals.
        device(DEVICE);
        assertTrue(openChapter(res.name, 0).contains("领航员许岚"));
    }
}
