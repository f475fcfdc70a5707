package com.torsaza.framework.os.android.net.nbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import nbs.server.NBSServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * NBSApi against the NBS replacement server (stubs/nbs/server) on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class NBSApiServerTest {
    private static final String PAID_BOOK = "1253527";
    private static final String FREE_CHAPTER = "125352701";
    private static final String PAID_CHAPTER = "125352703";

    private NBSServer server;
    private Context context;

    /** Records the outcome of one request; await idles the main looper until it comes. */
    private static final class Result extends NBSApiCallback {
        boolean done;
        Object data;
        Object binary;
        NBSError error;

        @Override
        public void onFinished(Object data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onBinaryStream(Object data) {
            binary = data;
            done = true;
        }

        @Override
        public void onFailed(NBSError err) {
            error = err;
            done = true;
        }

        Result await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no answer from the server", done);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new NBSServer();
        NBSConstant.setServer("http://127.0.0.1:" + server.start(0));
        context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000017");
        // what ApplicationInfo.startService sets up for the login
        ApplicationInfo.appContext = context;
        StorageService.startService(context);
    }

    @After
    public void tearDown() {
        StorageService.stopService();
        ApplicationInfo.appContext = null;
        NBSConstant.setServer(null);
        server.stop();
    }

    /** The device login the program does at start (autoLogin without a saved login). */
    private NBSApi deviceLogin() throws InterruptedException {
        NBSApi api = new NBSApi();
        Result r = new Result();
        assertTrue(api.autoLogin(context, null, r));
        assertNull(r.await().error);
        return api;
    }

    @Test
    public void deviceLoginAtStartIsStored() throws Exception {
        NBSApi api = deviceLogin();
        assertTrue(api.isDeviceLogin());
        NBSLoginInfo saved = StorageService.instance().loadNBSLoginInfo();
        assertNotNull(saved);
        assertEquals(api.getToken(), saved.token);
        assertEquals(api.getUserName(), saved.userName);
        assertTrue(saved.isDeviceLoginMode);
    }

    @Test
    public void bookDetailAndVolumeListAreParsed() throws Exception {
        NBSApi api = deviceLogin();
        Result detail = new Result();
        api.getBookDetails(context, PAID_BOOK, detail, null);
        NBSBookInfo info = (NBSBookInfo) detail.await().data;
        assertEquals(PAID_BOOK, info.id);
        assertEquals("星河旅人", info.name);
        assertEquals(4, info.volumeCount);
        assertEquals(1, info.isCharge);
        assertEquals(FREE_CHAPTER, info.vols.get(0).id);
        assertEquals(1, info.vols.get(0).purchaseType);

        Result list = new Result();
        api.getBookVolumeList(context, PAID_BOOK, null, "1", "20", null, null, null, list, null);
        NBSBookVolumeSet vols = (NBSBookVolumeSet) list.await().data;
        assertEquals(4, vols.size());
        assertEquals(PAID_CHAPTER, vols.get(2).id);
        assertEquals("第三章 暗流", vols.get(2).name);
        assertEquals(2, vols.get(2).index);
        assertEquals(2, vols.get(2).purchaseType);
        assertEquals(1, vols.get(0).purchaseType);
    }

    @Test
    public void paidChapterKeyIsRefusedFreeChapterIsServed() throws Exception {
        NBSApi api = deviceLogin();
        Result key = new Result();
        api.checkNeedKey(context, PAID_CHAPTER, null, PAID_BOOK, null, key, null);
        NBSChapterBatchPayInfo pay = (NBSChapterBatchPayInfo) key.await().data;
        assertEquals("unpaid", pay.status);
        assertEquals(20, pay.amount);

        Result paid = new Result();
        api.infBookPrice(context, PAID_CHAPTER, null, paid, null);
        assertNull(paid.await().binary);

        Result free = new Result();
        api.infBookPrice(context, FREE_CHAPTER, null, free, null);
        String text = new String((byte[]) free.await().binary, StandardCharsets.UTF_8);
        assertTrue(text.contains("领航员许岚"));

        Result freeKey = new Result();
        api.checkNeedKey(context, FREE_CHAPTER, null, PAID_BOOK, null, freeKey, null);
        assertTrue(((JSONArray) freeKey.await().data).getJSONObject(0).has("vok"));

        // only the test's own call marks a purchase
        server.markPurchased(api.getUserName(), PAID_BOOK, 3);
        Result bought = new Result();
        api.infBookPrice(context, PAID_CHAPTER, null, bought, null);
        assertFalse(new String((byte[]) bought.await().binary, StandardCharsets.UTF_8).isEmpty());
    }
}
