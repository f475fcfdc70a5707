package com.torsaza.framework.os.android.thirdpartyreader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The Wo operator reader through ChareCenterWoReaderManger (the book's details and chapter list,
 * then a chapter's text, as ThridReaderChapterPage asks for it), answered by the NBS replacement server
 * (stubs/nbs/server) under the reader's own host, which the setting points at loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WoReaderServerTest {
    private static final String BOOK = "1300001";

    private NBSServer server;
    private Activity activity;

    private static final class Result extends NBSApiCallback {
        boolean done;
        Object data;
        NBSError error;

        @Override
        public void onFinished(Object data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFailed(NBSError err) {
            error = err;
            done = true;
        }
    }

    private static void await(String what, Callable<Boolean> until) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!until.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, until.call());
    }

    @Before
    public void setUp() throws Exception {
        server = new NBSServer();
        NBSConstant.setServer("http://127.0.0.1:" + server.start(0));
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000041");
        ApplicationInfo.appContext = context;
        StorageService.startService(context);
        NBSApi api = new NBSApi();
        final Result login = new Result();
        assertTrue(api.autoLogin(context, null, login));
        await("login", () -> login.done);
        ApplicationInfo.nbsApi = api;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ApplicationInfo.nbsApi = null;
        StorageService.stopService();
        ApplicationInfo.appContext = null;
        NBSConstant.setServer(null);
        server.stop();
    }

    @Test
    public void unpaidWoChapterLeadsToThePayPage() throws Exception {
        // opening the book loads its details and chapter list (kept in memory and storage)
        NBSBookInfo book = new NBSBookInfo();
        book.id = BOOK;
        book.woid = BOOK;
        book.cwoid = "tkr";
        final Result detail = new Result();
        ChareCenterWoReaderManger.getInstance().getWoBookDetail(book, false, detail);
        await("book detail", () -> detail.done);
        assertEquals(0, detail.data);
        assertEquals(3, book.volumeCount);
        NBSBookVolumeSet vols = ThridPartyStaticManger.GetWoBookVolums(BOOK).getBookVolumList();
        assertEquals(3, vols.size());
        NBSBookVolume paid = vols.get(1);
        assertEquals(BOOK + "02", paid.chapterallindex);

        final Result content = new Result();
        InnerFileInfo file = new InnerFileInfo(paid.name, "1", (short) 0, true);
        ChareCenterWoReaderManger.getInstance().getWoBufferedContent(paid, content, 1, activity, "tkr", file);
        await("chapter text answer", () -> content.done);
        assertEquals("gowap", content.data);
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the Wo pay page opens", pay);
        assertEquals(0, pay.getIntExtra("flag", -1));
        assertEquals(paid.chapterallindex, pay.getStringExtra("chapterallindex"));
    }
}
