package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.find;
import static com.torsaza.framework.testing.NbsTestSupport.idle;
import static com.torsaza.framework.testing.NbsTestSupport.leaveScreens;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static com.torsaza.framework.testing.NbsTestSupport.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.service.NotificationReceiver;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ViewPager;
import com.torsaza.framework.os.android.ui.view.MoreBookDiaolog;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.sign.SignManager;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The bookshelf of Home2Activity as the program starts it: a collected book
 * shows on it, the read progress, the reopen position of a local book, the add-books dialog and
 * the cloud message panel.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NBSServer server;
    private ActivityController<Home2Activity> controller;
    private Home2Activity home;
    private AllBookShelfRefactor shelf;
    /** The intent of the reader last started */
    private Intent read;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        startDevice("860000000000061", true);
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(pkg.requestedPermissions);
        controller = Robolectric.buildActivity(Home2Activity.class).setup();
        home = controller.get();
        shelf = ApplicationInfo.nbookShelfPage;
        await("the recommended books on the shelf", () -> ApplicationInfo.nbsApi.getToken() != null
                && books().size() == 3);
        // the type-5 advert row heads the books once loaded, so the rows' places are known after it
        await("the advert row", () -> ((ListItem) shelf.dataModel.get(0)).itemType == 2);
        idle(500);
        ShadowToast.reset();
    }

    @After
    public void tearDown() {
        ApplicationInfo.cloudHistory = null;
        // the Wo reader of the operator book: its chapter list and its session with this server
        ThridPartyStaticManger.SetWoBookVolums(null);
        ThridPartyStaticManger.setWo_Token_Acess(null);
        ApplicationInfo.stopService();
        reset(server);
    }

    /** The ids of the books on the shelf */
    private List<String> books() {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; shelf.dataModel != null && i < shelf.dataModel.size(); i++) {
            Object tag = ((ListItem) shelf.dataModel.get(i)).tag;
            if (tag instanceof BookUrl) {
                ids.add(Long.toString(((BookUrl) tag).netBookId));
            }
        }
        return ids;
    }

    @Test
    public void collectedBookShowsOnTheShelf() throws Exception {
        home.findViewById(R.id.toolbar_item1 + 1).performClick();
        new JSCatch(home).CollectBook("", "{\"dt\":[{\"bn\":\"云上邮差\",\"bid\":\"1300001\",\"vct\":3,\"cprs\":1,"
                + "\"oid\":1,\"vid\":\"130000101\",\"isc\":0}]}");
        await("collected", () -> "收藏成功，可在书架中阅读".equals(ShadowToast.getTextOfLatestToast()));
        home.findViewById(R.id.toolbar_item1).performClick();
        await("the collected book on the shelf", () -> books().contains("1300001"));
        // an operator's book: it opens from the shelf in the reader that the user picks
        JSCatch.setClickTime(0); // a tap, not the collect click again
        shelf.onItemClick(null, null, row("云上邮差"), row("云上邮差"));
        await("the reader choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ActivityController<TorsaZaApp> c = reader();
        assertTrue(((TextDocument) viewer(c).doc).getText(0, Integer.MAX_VALUE).contains("清晨的雾还没散"));
        close(c);
    }

    /** The shelf row of the book named title, or -1 */
    private int row(String title) {
        for (int i = 0; i < shelf.dataModel.size(); i++) {
            ListItem item = (ListItem) shelf.dataModel.get(i);
            if (title.equals(item.title) && item.tag instanceof BookUrl) {// not the advert row of that book
                return i;
            }
        }
        return -1;
    }

    /** A tap on the shelf row: the reader it starts, with its book open. */
    private ActivityController<TorsaZaApp> openFromShelf(int at) throws Exception {
        shelf.onItemClick(null, null, at, at);
        return reader();
    }

    /** The reader that the home screen started, with its book open. */
    private ActivityController<TorsaZaApp> reader() throws Exception {
        final Intent[] started = new Intent[1];
        await("a screen started", () -> started[0] != null
                || (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        read = started[0];
        assertEquals(TorsaZaApp.class.getName(), read.getComponent().getClassName());
        controller.pause().stop();
        ActivityController<TorsaZaApp> c = Robolectric.buildActivity(TorsaZaApp.class, read).setup();
        final KJViewer v = viewer(c);
        await("the book open", () -> v.isOpen());
        return c;
    }

    /** The reader left: back on the shelf, as Android brings it back with the reader's result. */
    private void close(ActivityController<TorsaZaApp> c) throws Exception {
        c.pause().stop().destroy();
        controller.restart();
        shadowOf(home).receiveResult(read, android.app.Activity.RESULT_CANCELED, null);
        controller.resume();
        idle(1500);
    }

    /** The status text of the shelf row at (grid cells and list rows) */
    private String status(int at) {
        AbsListView view = home.findViewById(shelf.isList ? R.id.list_bookshelf : R.id.grid_bookshelf);
        View cell = view.getAdapter().getView(at, null, view);
        return ((TextView) cell.findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void localBookReopensFromTheShelfWhereItWasLeftAndShowsItsProgress() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            sb.append("第").append(i).append("章\n　　雨停了，街灯一盏一盏亮起来，她把信折好放进口袋，沿着运河走回家。\n");
        }
        File book = new File(tmp.newFolder("books"), "运河.txt");
        Files.write(book.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        // chosen in the file browser of 添加书籍: it goes on the shelf and opens in the reader
        Intent browse = browse();
        OpenFileActivity browser = Robolectric.buildActivity(OpenFileActivity.class, browse).setup().get();
        browser.onFileClick(null, book.getAbsolutePath());
        shadowOf(home).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        ActivityController<TorsaZaApp> c = reader();
        KJViewer v = viewer(c);
        for (int i = 0; i < 3; i++) {
            assertTrue(v.onViewerCmd(106));
            idle(10);
        }
        long pos = v.doc.getCurPos();
        float percent = v.doc.getPercent();
        assertTrue(pos > 0);
        close(c);

        shelf.refreshStyle(false);
        assertEquals(String.format("已读%.1f%%", percent), status(row("运河")));

        ActivityController<TorsaZaApp> again = openFromShelf(row("运河"));
        assertEquals(pos, viewer(again).doc.getCurPos());
        close(again);
    }

    @Test
    public void onlineBookReadFromTheShelfShowsItsProgress() throws Exception {
        shelf.refreshStyle(true);
        int at = 0;
        while (!(((ListItem) shelf.dataModel.get(at)).tag instanceof BookUrl)) {
            at++;
        }
        String title = ((ListItem) shelf.dataModel.get(at)).title;
        assertEquals("尚未阅读", status(row(title)));
        ActivityController<TorsaZaApp> c = openFromShelf(row(title));
        close(c);
        assertTrue(status(row(title)), status(row(title)).endsWith("阅读至1章"));

        // read on into the next chapter (free in this book): the book is still on the shelf once
        title = "山海小记";
        c = openFromShelf(row(title));
        KJViewer v = viewer(c);
        for (int i = 0; i < 60 && !v.currentFilePath.endsWith("|1"); i++) {
            v.onViewerCmd(106);
            idle(200);
        }
        assertTrue(v.currentFilePath, v.currentFilePath.endsWith("|1"));
        close(c);
        int n = 0;
        for (int i = 0; i < shelf.dataModel.size(); i++) {
            n += title.equals(((ListItem) shelf.dataModel.get(i)).title) ? 1 : 0;
        }
        assertEquals(1, n);
        // the row shows the chapter reached (once the sync has uploaded the progress and fetched
        // the shelf again), and a tap reopens it
        final String book = title;
        await("the row of " + book + " shows 阅读至2章", () -> row(book) >= 0 && status(row(book)).endsWith("阅读至2章"));
        c = openFromShelf(row(title));
        assertTrue(viewer(c).currentFilePath, viewer(c).currentFilePath.endsWith("|1"));
        close(c);
    }

    /** A tap on the shelf's last row, "添加书籍": the dialog it shows. */
    private MoreBookDiaolog addBooks() {
        int last = shelf.dataModel.size() - 1;
        shelf.onItemClick(null, null, last, last);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof MoreBookDiaolog);
        assertTrue(d.isShowing());
        return (MoreBookDiaolog) d;
    }

    /** "添加本地书籍" in the add-books dialog: the file browser it starts. */
    private Intent browse() throws Exception {
        idle(1100); // taps closer than a second apart are one tap
        addBooks().findViewById(R.id.tvLocalBook).performClick();
        Intent browse = shadowOf(home).getNextStartedActivity();
        assertEquals(OpenFileActivity.class.getName(), browse.getComponent().getClassName());
        return browse;
    }

    /** The folder that the file browser opens in */
    private String localBookFolder() throws Exception {
        return browse().getStringExtra("IP_OPEN_PATH");
    }

    @Test
    public void addBooksRowOpensTheStoreOrTheFileBrowserInTheLastFolder() throws Exception {
        ViewPager pager = home.findViewById(R.id.view_flipper);
        MoreBookDiaolog dialog = addBooks();
        dialog.findViewById(R.id.tvGoBookStore).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, pager.getCurrentItem());
        home.findViewById(R.id.toolbar_item1).performClick();

        File dir = tmp.newFolder("novels");
        File book = new File(dir, "雨夜.txt");
        Files.write(book.toPath(), "雨夜".getBytes(StandardCharsets.UTF_8));
        OpenFileActivity browser = Robolectric.buildActivity(OpenFileActivity.class, browse()).setup().get();
        // an entry of an archive chosen last
        browser.onFileClick(null, new File(dir, "合集.rar").getAbsolutePath() + "|雨夜.txt");
        assertEquals(dir.getAbsolutePath(), localBookFolder());
        // a book chosen last, then deleted
        browser.onFileClick(null, book.getAbsolutePath());
        assertTrue(book.delete());
        assertEquals(dir.getAbsolutePath(), localBookFolder());
    }

    @Test
    public void shelfShowsTheServersCloudMessage() throws Exception {
        // no check made by an earlier test within the interval
        Field last = NotificationReceiver.NotificationUtil.class.getDeclaredField("lastCheckTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        home.findViewById(R.id.toolbar_item1 + 1).performClick();
        home.findViewById(R.id.toolbar_item1).performClick();
        final TextView msg = home.findViewById(R.id.tv_scroll);
        // the check for new messages is made 200 ms after the shelf shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await("the cloud message on the shelf", () -> msg.isShown()
                && "新书上架，欢迎阅读".equals(msg.getText().toString()));
        // closed by the user, it stays closed when the shelf shows again
        home.findViewById(R.id.ibtn_close).performClick();
        home.findViewById(R.id.toolbar_item1 + 1).performClick();
        home.findViewById(R.id.toolbar_item1).performClick();
        idle(1000);
        assertFalse(msg.isShown());
    }

    @Test
    public void shelfShowsItsAdvertRowAndItsRecommendationBar() throws Exception {
        // the type-5 advert heads the shelf; a tap opens its book's page
        AbsListView list = home.findViewById(shelf.isList ? R.id.list_bookshelf : R.id.grid_bookshelf);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("星河旅人", ((TextView) row.findViewById(shelf.isList ? R.id.tv_title : R.id.text)).getText().toString());
        JSCatch.setClickTime(0);
        shelf.onItemClick(list, row, 0, 0);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertTrue(page.toUri(0), page.toUri(0).contains("1253527"));
        // the bar over the shelf, pulled open, shows the type-7 books
        View bar = home.findViewById(R.id.commend_title_layout);
        await("the recommendation bar", () -> bar.isShown());
        assertEquals("茶馆里的故事", ((TextView) home.findViewById(R.id.commend_title_txt)).getText().toString());
        bar.performClick();
        GuideViewNew books = home.findViewById(R.id.guide_layout);
        await("the books pulled open", () -> books.isShown());
        assertEquals("竹林茶话", ((TextView) ((ViewGroup) books.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    /**
     * The program started again on the device's data, as a new process: not logged in, the sign
     * state the one this start fetches, the screens before given no events.
     */
    private void startAgain() throws Exception {
        leaveScreens();
        ApplicationInfo.nbsApi = null;
        ReflectionHelpers.setStaticField(SignManager.class, "instance", null);
        controller = Robolectric.buildActivity(Home2Activity.class).setup();
        home = controller.get();
        await("the device login", () -> ApplicationInfo.nbsApi != null && ApplicationInfo.nbsApi.getToken() != null);
    }

    /** After 退出 (its logout sent) a start logs the device in with the token it stored; the server registers it not again. */
    @Test
    public void aStartAfterQuitLogsTheDeviceInWithItsStoredToken() throws Exception {
        NBSApi api = ApplicationInfo.nbsApi;
        String name = api.getUserName();
        String token = api.getToken();
        await("the device's profile", () -> StorageService.instance().loadNBSLoginInfo().userID != null);
        // the quit's logout would end the process (System.exit), which here runs the tests
        AppManager.getInstance().setQuitToSplash(true);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        controller.pause().stop().destroy();
        await("the quit's logout", () -> !api.isLogin());
        AppManager.getInstance().setQuitToSplash(false);
        startAgain();
        assertEquals(name, ApplicationInfo.nbsApi.getUserName());
        assertEquals(token, ApplicationInfo.nbsApi.getToken());
    }

    /**
     * Starts the program again against a server whose adverts hold no type-7 recommendations, and
     * returns the bar over its shelf once it shows the sign view's title.
     */
    private View startWithoutRecommendations() throws Exception {
        File data = tmp.newFolder("data");
        for (File f : new File(NBSServer.DEFAULT_DATA_DIR).listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        File store = new File(data, "store.json");
        String json = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
        Files.write(store.toPath(), json.replaceAll("\\{\"type\": \"7\"[^}]*\\},\\s*", "").getBytes(StandardCharsets.UTF_8));
        // the same server (its accounts and sessions) with these data
        server.stop();
        NBSConstant.setServer("http://127.0.0.1:" + server.start(0, data.getPath()));
        controller.pause().stop();
        startAgain();

        View bar = home.findViewById(R.id.commend_title_layout);
        await("the sign bar", () -> bar.isShown());
        assertEquals("每日签到", ((TextView) home.findViewById(R.id.commend_title_txt)).getText().toString());
        return bar;
    }

    @Test
    public void withoutRecommendationsTheBarShowsTheSignViewUntilTheDayIsSigned() throws Exception {
        View bar = startWithoutRecommendations();
        bar.performClick();
        GuideSignView sign = home.findViewById(R.id.guide_sign_layout);
        await("the sign view pulled open", () -> sign.isShown());
        // signed, the bar closes
        find(sign, Button.class).performClick();
        await("the bar closed", () -> !bar.isShown());
        assertTrue(SignManager.getInstance().isSigned());
    }
}
