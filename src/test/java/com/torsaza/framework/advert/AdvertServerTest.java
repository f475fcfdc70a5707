package com.torsaza.framework.advert;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.testing.NbsTestSupport.Result;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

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

    @Before
    public void setUp() throws Exception {
        server = startServer();
        base = "http://127.0.0.1:" + server.getPort();
        context = startDevice("860000000000033", false);
        login(context);
    }

    @After
    public void tearDown() {
        reset(server);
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
