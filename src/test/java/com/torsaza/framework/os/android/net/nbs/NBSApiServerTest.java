package com.torsaza.framework.os.android.net.nbs;

import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.testing.NbsTestSupport;

import nbs.server.NBSServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    /** Records a binary answer too. */
    private static final class Result extends NbsTestSupport.Result {
        Object binary;

        @Override
        public void onBinaryStream(Object data) {
            binary = data;
            done = true;
        }

        @Override
        public Result await() throws Exception {
            super.await();
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = startDevice("860000000000017", false);
    }

    @After
    public void tearDown() {
        reset(server);
    }

    /** The device login the program does at start (autoLogin without a saved login). */
    private NBSApi deviceLogin() throws Exception {
        return login(context);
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
