package com.torsaza.framework.advert;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.openText;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static com.torsaza.framework.testing.NbsTestSupport.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.TextDocument;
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
        AdvertDisplayManager.getInstance().releaseAllResource();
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

    @Test
    public void readerShowsTheAdvertPageWithItsSkipButtonEveryNPages() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 300; i++) {
            text.append("第").append(i).append("章\n　　风吹过山谷，溪水绕着石头流下去，远处的村子升起了炊烟，孩子们在田埂上奔跑。\n");
        }
        final KJViewer viewer = viewer(openText("山谷.txt", text.toString()));
        final AdvertDisplayManager display = AdvertDisplayManager.getInstance();
        // the reader asked the server for its adverts (type 14) when it opened the book
        await("the reader adverts", () -> display.mAdNumber == 2);

        // the page turns before the 12th (the adverts' pages value) show text; the 12th shows the
        // advert page with the skip button, once the advert's picture (fetched halfway) is in
        while (display.mPageCount < 11) {
            assertTrue(viewer.onViewerCmd(106));
            assertTrue(!((TextDocument) viewer.doc).getPage().isAdvertPage);
            if (display.mPageCount == 6) {
                await("the advert picture", () -> display.getCurrentBitmap() != null);
            }
        }
        assertTrue(viewer.onViewerCmd(106));
        assertTrue(((TextDocument) viewer.doc).getPage().isAdvertPage);
        assertEquals("山海小记", display.getCurrentAdvertInfo().getVcFstTitle());
        View skip = JumpButtonManager.getInstance().mJumpView;
        assertNotNull(skip);
        assertEquals(View.VISIBLE, skip.getVisibility());

        // the skip button turns on to the next text page and hides itself
        skip.performClick();
        assertTrue(!((TextDocument) viewer.doc).getPage().isAdvertPage);
        assertEquals(View.INVISIBLE, skip.getVisibility());
    }
}
