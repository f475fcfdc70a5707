package com.torsaza.framework.os.android.net.util;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.clearOnlineBook;
import static com.torsaza.framework.testing.NbsTestSupport.find;
import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.moreMenu;
import static com.torsaza.framework.testing.NbsTestSupport.openText;
import static com.torsaza.framework.testing.NbsTestSupport.press;
import static com.torsaza.framework.testing.NbsTestSupport.readAll;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.settle;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static com.torsaza.framework.testing.NbsTestSupport.viewer;
import static com.torsaza.framework.testing.NbsTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.DRMService;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfoSet;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.service.NotificationReceiver;
import com.torsaza.framework.os.android.ui.activity.DownloadActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.SearchPageActivity;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.BookStorePage;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.ui.view.WholeNetSearchDiaolog;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.OnlineUpdateVerionManager;
import com.torsaza.framework.testing.NbsTestSupport.Result;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The store search, the whole-web search of books without copyright, cloud messages and the app
 * update, as the program goes, against the NBS replacement (stubs/nbs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndUpdateJobsTest {
    /**
     * The catalogue book served by the test server; the store search finds it by a part of its
     * name.
     */
    private static final String BOOK = "1253527";
    private static final String BOOK_NAME = "星河旅人";
    /**
     * The book that the whole-web search offers, whose chapters the search page lists and the
     * download caches.
     */
    private static final String FREE_BOOK = "1400001";
    private static final String FREE_BOOK_NAME = "旧港灯塔";

    /**
     * Started afresh for each test and reset after it, so server-side settings such as the
     * advertised app update do not carry over.
     */
    private NBSServer server;
    private Context context;
    /**
     * The logged-in API of the device started in setUp; its user name keys the shelf records read
     * back below.
     */
    private NBSApi api;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = startDevice("860000000000031", true);
        api = login(context);
    }

    @After
    public void tearDown() {
        // The listener is static: left set, a later receipt of cloud messages would still call
        // into this test's arrays.
        NotificationReceiver.setReceiveListener(null);
        // Removed so that an update check the version manager has scheduled cannot run after the
        // server is reset.
        OnlineUpdateVerionManager.getInstance().removeCheckUpdateTask();
        reset(server);
    }

    private static String loaded(View root) {
        return shadowOf(find(root, WapView.class).getWebView()).getLastLoadedUrl();
    }

    @Test
    public void storeAndSearchPagesOnServerAndSearchFindsCatalogueBook() throws Exception {
        // Gets the prefix that toServer puts before an address by rewriting a placeholder address
        // and cutting the placeholder host off. Every page checked below must start with it. The
        // local variable hides the field of the same name.
        String server = NBSConstant.toServer("http://x.example/").replace("x.example/", "");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        BookStorePage store = new BookStorePage(home, null);
        store.loadWapPage();
        String storeUrl = loaded(store.getWapPage(BookStorePage.PAGE_STORE));
        assertTrue(storeUrl, storeUrl.startsWith(server));

        SearchPageActivity search = Robolectric.buildActivity(SearchPageActivity.class).setup().get();
        View root = search.getWindow().getDecorView();
        // The search page loads its index as soon as it is set up, before any keyword is typed.
        String first = loaded(root);
        assertTrue(first, first.startsWith(server) && first.contains("search/index.chtml"));
        find(root, EditText.class).setText("星河");
        // Clicking the page's button loads the result list for the typed keyword.
        find(root, Button.class).performClick();
        String list = loaded(root);
        // The keyword is checked in its UTF-8 percent-encoded form, as it appears in the query.
        assertTrue(list, list.startsWith(server) && list.contains("Search/List") && list.contains("keyword=%E6%98%9F%E6%B2%B3"));

        // the store's search op: the catalogue's book by a part of its name; an unknown word finds none
        Result found = new Result();
        // Asks for page 1 of the results; the answer arrives through the Result callback, and its
        // data is the book set.
        api.searchBook(search, "星河", 1, found);
        NBSBookInfoSet books = (NBSBookInfoSet) found.ok().data;
        assertEquals(BOOK, books.get(0).id);
        assertEquals(BOOK_NAME, books.get(0).name);
        Result none = new Result();
        api.searchBook(search, "没有这本书", 1, none);
        // An unknown keyword gives an empty set.
        assertEquals(0, ((NBSBookInfoSet) none.ok().data).size());
    }

    @Test
    public void netSearchFindsBookWithoutCopyrightWhoseDownloadReachesShelfAndReader() throws Exception {
        DRMService.startService(context);
        // Cleared so that the later assertion shows the download's return to the shelf has set it.
        AppManager.getInstance().isFromSearchWapActivity = false;
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        // The JSON a store page hands over: one book with its id and name, vct 3 and cprs 2. The 3
        // and the 2 come back later as the shelf mark's downCount and cprs.
        new JSCatch(store).NetSearch("0", "{\"dt\":[{\"bid\":\"" + FREE_BOOK + "\",\"bn\":\"" + FREE_BOOK_NAME
                + "\",\"vct\":3,\"cprs\":2}]}");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof WholeNetSearchDiaolog && ask.isShowing());
        // Confirming the dialog starts the search page for the offered book.
        find(ask.getWindow().getDecorView(), Button.class).performClick();
        Intent open = shadowOf(store).getNextStartedActivity();
        assertEquals(SearchWapActivity.class.getName(), open.getComponent().getClassName());

        // the search page, fetched as the page's WebView client does, lists the book with its chapters
        SearchWapActivity page = Robolectric.buildActivity(SearchWapActivity.class, open).setup().get();
        assertEquals(FREE_BOOK_NAME, page.getTitle().toString());
        WebView web = find(page.getWindow().getDecorView(), WapView.class).getWebView();
        String url = shadowOf(web).getLastLoadedUrl();
        // The address is built from the raw name and the id.
        assertEquals("http://m.baidu.com/s?word=" + FREE_BOOK_NAME + "&bid=" + FREE_BOOK, url);
        // the WebView requests the address with the name percent-encoded
        String requested = url.replace(FREE_BOOK_NAME, URLEncoder.encode(FREE_BOOK_NAME, "UTF-8"));
        // Calling the client's interception directly returns the page the app serves for that
        // request, without any network.
        WebResourceResponse found = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, requested);
        String html = new String(readAll(found.getData()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h2>" + FREE_BOOK_NAME + "</h2>") && html.contains("第三章 天明"));
        // Only the searched book is listed; the catalogue book must not appear.
        assertFalse(html.contains(BOOK_NAME));

        // its download: the chapters are cached, the book goes on the shelf with them, back to the shelf
        TextView download = find(page.getWindow().getDecorView().findViewById(R.id.right_panel), TextView.class);
        assertEquals("下载本书", download.getText().toString());
        download.performClick();
        // The download finishes the search page when it goes back to the shelf.
        await("back to the shelf", () -> page.isFinishing());
        assertTrue(AppManager.getInstance().isFromSearchWapActivity);
        // back on the shelf, which syncs with the cloud shelf: the chapters stay counted
        ApplicationInfo.cloudHistory = null;
        SyncUtil.getInstance().sync(store, api.getUserName(), true, false);
        await("the cloud shelf synced", () -> ApplicationInfo.cloudHistory != null);
        BookNetMark mark = StorageService.instance().getBookNetMark(api.getUserName(), Long.parseLong(FREE_BOOK));
        // Three cached chapters and cprs 2 survive the sync with the cloud shelf.
        assertEquals(3, mark.downCount);
        assertEquals(2, mark.cprs);

        // opened from the shelf, the book is read from the downloaded chapters
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        // BookshelfOpen starts the reader for a result; that intent is replayed into a real reader
        // activity.
        new ChargeCenter(shelf).BookshelfOpen(shelf, mark.book_identity, null, false);
        Intent read = shadowOf(shelf).getNextStartedActivityForResult().intent;
        assertEquals(TorsaZaApp.class.getName(), read.getComponent().getClassName());
        ActivityController<TorsaZaApp> reader = Robolectric.buildActivity(TorsaZaApp.class, read).setup();
        KJViewer viewer = viewer(reader.get());
        await("chapter open", () -> viewer.isOpen());
        // Asking for up to Integer.MAX_VALUE characters reads the whole open text.
        assertTrue(((TextDocument) viewer.doc).getText(0, Integer.MAX_VALUE).contains("灯塔的门没有锁"));
        // its 下载: the whole book (iswr 1), which the download manager finishes
        press(reader.get().getWindow().getDecorView(), "下载");
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "整本下载").performClick();
        ListView tasks = find(Robolectric.buildActivity(DownloadActivity.class).setup().get().getWindow().getDecorView(), ListView.class);
        // The task's string form is the name, a newline and the finished state; exactly one task
        // must be listed.
        await("downloaded", () -> tasks.getAdapter().getCount() == 1
                && (FREE_BOOK_NAME + "\n已完成").equals(String.valueOf(tasks.getAdapter().getItem(0))));
        // The reader, the download service and the cached online book are torn down here, because
        // tearDown does not handle them.
        reader.pause().stop().destroy();
        DownloadService.stopService();
        clearOnlineBook();
    }

    @Test
    public void cloudMessagesStoredOnceAndPassedToListener() throws Exception {
        // One-element arrays let the anonymous listener hand its results back to the test.
        final NBSAdInfoSet[] got = new NBSAdInfoSet[1];
        final int[] calls = new int[1];
        NotificationReceiver.setReceiveListener(new NotificationReceiver.ReceiveCloudMsgListener() {
            @Override
            public void OnReceivedNewMsg(NBSAdInfoSet cloudMsgs) {
                got[0] = cloudMsgs;
                calls[0]++;
            }
        });
        // An empty Intent is enough to start the message check; the listener is called back later,
        // from background work.
        new NotificationReceiver().onReceive(context, new Intent());
        await("cloud message", () -> got[0] != null);
        NBSAdInfo msg = got[0].get(0);
        assertEquals(101L, msg.id);
        assertEquals("新书上架，欢迎阅读", msg.extra);
        // The message is stored under its id as a string, with the same empty second key that
        // getAllCloudMsg("") reads below.
        assertTrue(StorageService.instance().existCloudMsg("101", ""));

        // the same message again is neither stored twice nor announced again
        NotificationReceiver.NotificationUtil.checkCloudMsg(context, false, true);
        // Lets any second callback run before the calls are counted.
        settle();
        assertEquals(1, calls[0]);
        assertEquals(1, StorageService.instance().getAllCloudMsg("").size());
    }

    @Test
    public void pushUrlOpensStorePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Every permission the manifest requests is granted up front, so the start of
        // Home2Activity does not depend on permission results.
        shadowOf(app).grantPermissions(pkg.requestedPermissions);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final Home2Activity home = Robolectric.buildActivity(Home2Activity.class, launch).setup().get();
        // Waits for the login that the launch starts in the background.
        await("login", () -> ApplicationInfo.nbsApi.getToken() != null);
        settle();
        // Drains the activities started during launch, so that the next started activity is the
        // one the push opens.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the start opened
        }

        // a push: its extras flag and url, to the running activity
        Intent push = new Intent();
        // A flag of 1 together with a url is the push form that opens a store page.
        push.putExtra("flag", "1");
        push.putExtra("url", "http://wap.readerstore.example/Activity/Index.chtml");
        home.onNewIntent(push);
        await("the pushed page opens", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(OnlineBookStoreActivity.class.getName(), open.getComponent().getClassName());
        String url = open.getStringExtra("IP_WAP_URL");
        // The app appends its own query after a question mark, ak=tkr_android among it.
        assertTrue(url, url.startsWith("http://wap.readerstore.example/Activity/Index.chtml?") && url.contains("ak=tkr_android"));
        // a link already percent-encoded is kept as it is
        push.putExtra("url", "http://wap.readerstore.example/Activity/Index.chtml?kw=%E4%B8%AD");
        home.onNewIntent(push);
        await("the pushed encoded link opens", () -> shadowOf(home).peekNextStartedActivity() != null);
        url = shadowOf(home).getNextStartedActivity().getStringExtra("IP_WAP_URL");
        assertTrue(url, url.contains("Index.chtml?kw=%E4%B8%AD&ak=tkr_android"));
        // not destroyed: the exit's logout ends the process (System.exit)
    }

    /** 检查更新 in a book's more-menu (更多). */
    @Test
    public void newerVersionOfferedSameVersionNot() throws Exception {
        // Writes a text book and opens it in the reader, whose more-menu holds the check.
        TorsaZaApp reader = openText("新.txt", "天高云淡。\n");

        // the version of this build: nothing offered
        moreMenu(reader, "检查更新");
        await("answer", () -> ShadowToast.getLatestToast() != null);
        // Against the unchanged server the answer is only a toast; no dialog is shown.
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The server now advertises version code 75500, named 7.55, as a newer build.
        server.setAppUpdate(75500, "7.55", "http://www.app.example/update/reader.apk");
        // Waits until the manager is ready for this reader again before the second check is asked.
        await("the check is over", () -> OnlineUpdateVerionManager.getInstance().isReady(reader));
        moreMenu(reader, "检查更新");
        await("update offered", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The offer names the new version and has a positive button to accept it.
        assertTrue(shadowOf(dlg).getMessage().toString().contains("7.55"));
        assertNotNull(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
    }
}
