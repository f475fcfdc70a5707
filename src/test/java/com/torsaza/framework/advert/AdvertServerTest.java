package com.torsaza.framework.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The adverts of a type, loaded from the NBS replacement server (stubs/nbs/server, its store.json)
 * through NBSApi.getAdvertInfo, as the shelf (AdverInfoManager) and the reader
 * (AdvertDisplayManager) ask for them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertServerTest {
    private NBSServer server;
    private String base;
    private Context context;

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
        base = "http://127.0.0.1:" + server.start(0);
        NBSConstant.setServer(base);
        context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000033");
        ApplicationInfo.appContext = context;
        StorageService.startService(context);
        NBSApi api = new NBSApi();
        final Result login = new Result();
        assertTrue(api.autoLogin(context, null, login));
        await("login", () -> login.done);
        ApplicationInfo.nbsApi = api;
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
    public void shelfAdvertsOfATypeAreLoadedAndKept() throws Exception {
        AdverInfoManager manager = AdverInfoManager.getInstance();
        final Result shelf = new Result();
        manager.preLoadAdvert(context, AdverInfoManager.POSITION_BOOKSHELF, shelf);
        await("shelf adverts", () -> shelf.done);
        assertNull(shelf.error);
        assertEquals(1, ((List<?>) shelf.data).size());
        AdvertInfo ad = manager.getAdvertInfoByType(AdverInfoManager.POSITION_BOOKSHELF);
        assertEquals("星河旅人", ad.getVcFstTitle());
        assertEquals("11", ad.getiAdvType());
        assertEquals("1253527", ad.getVcGoUrl());
        assertTrue(ad.getVcImgUrl(), ad.getVcImgUrl().startsWith(base + "/"));
        ListItem row = manager.addAdvert();
        assertEquals("连载新书，前两章免费", row.detail);
        assertEquals(1, manager.getItemViewType());

        // another type keeps its own adverts; a type without adverts fails and keeps none
        final Result popup = new Result();
        // 7: the shelf's recommendation pop-up, as AllBookShelfRefactor asks for it
        manager.preLoadAdvert(context, 7, popup);
        await("popup adverts", () -> popup.done);
        assertEquals("竹林茶话", manager.getAdvertInfoByType(7).getVcFstTitle());
        assertEquals("星河旅人", manager.getAdvertInfoByType(AdverInfoManager.POSITION_BOOKSHELF).getVcFstTitle());
        final Result none = new Result();
        manager.preLoadAdvert(context, 9, none);
        await("no adverts", () -> none.done);
        assertNotNull(none.error);
        assertNull(manager.getAdvertInfoByType(9));
    }

    @Test
    public void readerAdvertsSetTheirCountAndFrequency() throws Exception {
        final AdvertDisplayManager display = AdvertDisplayManager.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        display.requestDisplayRule(activity, null);
        await("reader adverts", () -> display.mAdNumber > 0);
        assertEquals(2, display.mAdNumber);
        assertEquals(12, display.mAdFrequency);
    }
}
