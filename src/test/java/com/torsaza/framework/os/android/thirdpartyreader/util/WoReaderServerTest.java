package com.torsaza.framework.os.android.thirdpartyreader.util;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.settle;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.testing.NbsTestSupport.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    @Before
    public void setUp() throws Exception {
        server = startServer();
        login(startDevice("860000000000041", false));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // the book's chapter list and the Wo token stay in memory: the next test opens the book anew
        ThridPartyStaticManger.SetWoBookVolums(null);
        ThridPartyStaticManger.setWo_Token_Acess(null);
        reset(server);
    }

    @Test
    public void unpaidWoChapterLeadsToThePayPage() throws Exception {
        // opening the book loads its details and chapter list (kept in memory and storage)
        NBSBookInfo book = new NBSBookInfo();
        assertEquals(0, openBook(book).data);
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

    @Test
    public void woChapterAfterARestartGetsANewTokenAndAnswersOnce() throws Exception {
        openBook(new NBSBookInfo());
        await("the Wo token kept", () -> !SharedPreferenceUtils.getSP(activity, "WoToken", "token", "").isEmpty());
        // a restart empties the token in memory: the server refuses the request (9999/1002 "access_token 无效")
        ThridPartyStaticManger.setWo_Token_Acess(null);
        NBSBookVolume paid = ThridPartyStaticManger.GetWoBookVolums(BOOK).getBookVolumList().get(1);
        final List<Object> answers = new ArrayList<Object>();
        ChareCenterWoReaderManger.getInstance().getWoBufferedContent(paid, new Result() {
            @Override
            public void onFinished(Object data) {
                answers.add(data);
            }
        }, 1, activity, "tkr", new InnerFileInfo(paid.name, "1", (short) 0, true));
        await("chapter text answer", () -> !answers.isEmpty());
        settle();
        assertEquals(Arrays.asList("gowap"), answers);
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("flag", -1));
    }

    /** Opens the Wo book BOOK as book, as the reader does, and waits for its details. */
    private static Result openBook(NBSBookInfo book) throws Exception {
        book.id = BOOK;
        book.woid = BOOK;
        book.cwoid = "tkr";
        final Result detail = new Result();
        ChareCenterWoReaderManger.getInstance().getWoBookDetail(book, false, detail);
        await("book detail", () -> detail.done);
        return detail;
    }
}
