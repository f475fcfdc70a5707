package com.torsaza.framework.os.android.ui.main;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.clearOnlineBook;
import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.settle;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.DRMService;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.CacheManager;
import com.torsaza.framework.testing.NbsTestSupport.Result;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * An online book in the reader: its cached free chapters are read one after another by turning
 * pages, the unbought chapter after them does not open, and the book reopens at the chapter left.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineReadingTest {
    private static final String BOOK = "1253527";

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
    }

    @After
    public void tearDown() {
        clearOnlineBook(); // leave no cache for later tests of the same book
        reset(server);
        ApplicationInfo.history = null;
        ApplicationInfo.setting = new ViewerSetting();
    }

    private static KJViewer viewer(ActivityController<TorsaZaApp> c) throws Exception {
        Field f = TorsaZaApp.class.getDeclaredField("frame");
        f.setAccessible(true);
        return ((AndroidKJFileViewFrame) f.get(c.get())).getKJViewer();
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

    @Test
    public void chaptersAreFetchedInTurnThePaidOneAsksToBuyAndTheBookReopensWhereLeft() throws Exception {
        // the book store's "online read" of the first chapter
        new JSCatch(host).OnlineRead("0", "{\"dt\":[{\"bid\":\"" + BOOK + "\",\"bn\":\"星河旅人\",\"vct\":4,"
                + "\"uat\":\"chapter\",\"vid\":\"" + BOOK + "01\",\"vn\":\"第一章 信标\",\"oid\":1}]}");
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        String kot = started.getStringExtra(TorsaZaApp.EXTRA_FILE_PATH);
        kot = kot.substring(0, kot.indexOf('|'));
        OnlineResource res = new OnlineResource();
        res.name = "星河旅人";

        ActivityController<TorsaZaApp> c = Robolectric.buildActivity(TorsaZaApp.class, started).setup();
        KJViewer v = viewer(c);
        awaitChapter(v, 0);
        assertTrue(text(v).contains("领航员许岚"));
        String user = ApplicationInfo.nbsApi.getUserName();
        // past the end of the chapter: the next one, fetched from the server and cached
        v.onViewerCmd(106);
        awaitChapter(v, 1);
        assertTrue(text(v).contains("废弃的航道"));
        assertTrue(KOCFileUtil.canOfflineRead(context, user, res.name, BOOK, 1));
        // the third chapter is not bought: the buy prompt, and it does not open
        v.onViewerCmd(106);
        await("buy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        settle();
        assertFalse(KOCFileUtil.canOfflineRead(context, user, res.name, BOOK, 2));
        assertTrue(v.isOpen());
        assertEquals(1, v.doc.getCurOpenInnerFileIndex());
        assertTrue(text(v).contains("废弃的航道"));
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
}
