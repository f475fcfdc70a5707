/*
 * Each test starts NBSServer and a reader device, whose NBSApi supplies the user name, plus a bare
 * Activity. Robolectric shadows then show which dialogs appeared and which activities were
 * started. Chapters are addressed by a 0-based index in book(), cached() and readChapter, while
 * markPurchased is given numbers counting from 1. Intents are consumed in order with nextStarted,
 * while the awaits only peek. tearDown stops DownloadService before resetting the server.
 */
package com.torsaza.framework.os.android.net.util;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.bookDetail;
import static com.torsaza.framework.testing.NbsTestSupport.chapterList;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.settle;
import static com.torsaza.framework.testing.NbsTestSupport.startReaderDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.net.recharge.PaySDk;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.PayOSActivity;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.util.BookCacheUtil;
import com.torsaza.framework.testing.NbsTestSupport.Result;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Charging against the NBS replacement server (stubs/nbs/server), as the program goes: ChargeCenter
 * (one chapter read), JSCatch (the book store's batch download) and PaySDk (an order). Nothing can
 * be paid on the server; only markPurchased (the test's own call) buys a chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeServerTest {
    private static final String BOOK = "1253527";
    private static final String BOOK_NAME = "星河旅人";

    private NBSServer server;
    private Activity activity;
    private NBSApi api;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        api = startReaderDevice("860000000000025");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        DownloadService.stopService();
        reset(server);
    }

    /** The book as the book store hands it to ChargeCenter: one chapter (index from 0). */
    private NBSBookInfo book(int index) throws Exception {
        // The full book detail is kept, but vols is replaced by the one chapter at index. For
        // example, book(2) carries the third chapter of chapterList.
        NBSBookInfo info = bookDetail(activity, BOOK);
        NBSBookVolume vol = chapterList(activity, BOOK).get(index);
        info.vols = new NBSBookVolumeSet();
        info.vols.add(vol);
        return info;
    }

    private boolean cached(int index) {
        // The check uses this device's cache for the current user, by book name and id.
        return KOCFileUtil.canOfflineRead(activity, api.getUserName(), BOOK_NAME, BOOK, index);
    }

    private Intent nextStarted() {
        // This consumes the intent, so a second call returns the next started activity or null.
        // The awaits use peekNextStartedActivity so they leave it for this call.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void oneChapterReadOnlyFreeOrBoughtChapters() throws Exception {
        ChargeCenter center = new ChargeCenter(activity);

        // a paid chapter nobody bought: the buy dialog offers only the recharge (balance 0)
        center.oneChapterRead(book(2));
        await("buy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("充值", dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Clicking recharge starts the recharge page. settle then lets the posted work run before
        // the intents are read.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent pay = nextStarted();
        assertNotNull("the recharge page opens", pay);
        assertEquals(OnlineBookStoreActivity.class.getName(), pay.getComponent().getClassName());
        // A null here means no reader intent followed the recharge page.
        assertNull("the chapter does not open", nextStarted());
        assertFalse("no cache of an unpaid chapter", cached(2));

        // a free chapter is cached and opened
        center.oneChapterRead(book(0));
        await("free chapter opens", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent reader = nextStarted();
        assertEquals(TorsaZaApp.class.getName(), reader.getComponent().getClassName());
        assertTrue(cached(0));

        // a free chapter by deep link (FenTuiBookUtil: volume "0", no purchase type): cached with a
        // right, so the reader's check on a cprs 1 book lets it open
        new FenTuiBookUtil(activity).openBook(BOOK, "0", 2);
        await("linked free chapter opens", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TorsaZaApp.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(BookCacheUtil.isOffChapter(activity, KOCFileUtil.readChapter(activity, api.getUserName(), BOOK_NAME, BOOK, 1)));

        // bought (by the test): cached and opened without a dialog
        ShadowAlertDialog.reset();
        // Number 3 here is the chapter that book(2) and cached(2) address.
        server.markPurchased(api.getUserName(), BOOK, 3);
        center.oneChapterRead(book(2));
        await("bought chapter opens", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TorsaZaApp.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(cached(2));
        assertTrue(BookCacheUtil.isOffChapter(activity, KOCFileUtil.readChapter(activity, api.getUserName(), BOOK_NAME, BOOK, 2)));
    }

    @Test
    public void batchDownloadRefusesUnpaidChaptersAndCachesBoughtOnesWithKeys() throws Exception {
        // One entry tells JSCatch that the book has 4 chapters (vct) and gives the first chapter's
        // vid.
        String json = "{\"dt\":[{\"bid\":\"" + BOOK + "\",\"bn\":\"" + BOOK_NAME + "\",\"vct\":4,\"vid\":\""
                + BOOK + "01\",\"oid\":1}]}";
        new JSCatch(activity).BacthChapterFree("0", json);
        await("buy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button refuses the batch, so none of the four chapters may be cached.
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        for (int i = 0; i < 4; i++) {
            assertFalse("chapter " + i + " cached from a refused batch", cached(i));
        }

        ShadowAlertDialog.reset();
        // Numbers 3 and 4 are indexes 2 and 3. Indexes 0 and 1 are expected to cache without a
        // purchase.
        server.markPurchased(api.getUserName(), BOOK, 3);
        server.markPurchased(api.getUserName(), BOOK, 4);
        Thread.sleep(600); // JSCatch ignores a second click within 500 ms
        new JSCatch(activity).BacthChapterFree("0", json);
        // Only the last index is awaited. The loop below then checks all four.
        await("all chapters cached", () -> cached(3));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < 4; i++) {
            OnlineResourceItem item = KOCFileUtil.readChapter(activity, api.getUserName(), BOOK_NAME, BOOK, i);
            assertNotNull("chapter " + i, item);
            // Each cached chapter must carry flag 1 and a non-empty key.
            assertEquals(1, item.flag);
            assertFalse(item.key == null || item.key.isEmpty());
        }
    }

    @Test
    public void orderOpensThePayScreenWithTheServersTradeThatStaysUnpaid() throws Exception {
        PayInfo info = new PayInfo();
        // For this channel the pay intent is expected to carry IP_BANK_TYPE 4.
        info.channalId = 6;
        info.channal = "bank";
        info.money = 10;
        info.bookMoney = 1000;
        new PaySDk(activity).SZFPay(info);
        await("pay screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent pay = nextStarted();
        assertEquals(PayOSActivity.class.getName(), pay.getComponent().getClassName());
        // SZFPay is expected to fill kingToken from the server's trade and pass the same token as
        // IP_TOKEN.
        assertNotNull(info.kingToken);
        assertEquals(info.kingToken, pay.getStringExtra("IP_TOKEN"));
        assertEquals(4, pay.getIntExtra("IP_BANK_TYPE", 0));
        // No toast means the order step showed no message.
        assertNull(ShadowToast.getTextOfLatestToast());

        Result status = new Result();
        // The same token queried on the server still reports "unpaid", since nothing in this test
        // marks it paid.
        api.checkTradeStatus(activity, info.kingToken, status, null);
        assertEquals("unpaid", status.await().data);
    }
}
