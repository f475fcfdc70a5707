/*
 * Drives the store's and user's web pages inside Robolectric, from the home screen down through
 * the screens their links and buttons open. setUp starts the local server and the device, launches
 * the home screen, waits for the login token and drains what the start launched, so each test
 * begins with an empty start queue. A test reads a page, then follows a link with tap, or calls
 * the page's bridge with click or run. It opens the started screen with opened and finds that
 * screen's page with web. The fields server, controller and home are rebuilt for every test, and
 * tearDown resets the server.
 */
package com.torsaza.framework.os.android.ui.page;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.delete;
import static com.torsaza.framework.testing.NbsTestSupport.find;
import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.page;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.settle;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static com.torsaza.framework.testing.NbsTestSupport.userPage;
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
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.nbs.DRMService;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.activity.ChapterAcitvity;
import com.torsaza.framework.os.android.ui.activity.DownloadActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.PayOSActivity;
import com.torsaza.framework.os.android.ui.activity.RechargeActivity;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.ui.activity.WebBookListActivity;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ViewPager;
import com.torsaza.framework.sign.SignManager;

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

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The store's pages (served by the NBS replacement, stubs/nbs/server/StorePages) as the app shows
 * them: the WebView's page is fetched as the WebView fetches it, a link is tapped through the
 * WebView's client, and a button runs its call on the bridge that the app added ("tkr"). A page
 * about the user does what its script does: asks the bridge for the token and loads its body with it.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePagesTest {
    /**
     * Ids and names must match what the server's pages show: tap and bookPage look links up by the
     * book name as text, while web looks detail pages up by the id in the address.
     */
    private static final String FREE_BOOK = "1019149";
    private static final String FREE_BOOK_NAME = "山海小记";
    private static final String PAID_BOOK = "1253527";
    private static final String PAID_BOOK_NAME = "星河旅人";
    private static final String TEA_BOOK = "1205257";
    private static final String TEA_BOOK_NAME = "竹林茶话";

    private NBSServer server;
    private ActivityController<Home2Activity> controller;
    private Home2Activity home;

    @Before
    public void setUp() throws Exception {
        // The server comes first; the tests later stop it to see a failure told, so the app's
        // calls go to this server.
        server = startServer();
        startDevice("860000000000043", true);
        DRMService.startService(RuntimeEnvironment.getApplication());
        // Emptying the online cache keeps earlier downloads from counting here: the whole-download
        // test expects exactly one entry in the download list and a first 整本下载 that adds a task
        // rather than offering to open.
        delete(new File(StorageService.getOnlineCacheDir()));
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the app's permission checks pass under
        // Robolectric.
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(pkg.requestedPermissions);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the home screen through create, start and resume with the launcher intent,
        // as a real launch would.
        controller = Robolectric.buildActivity(Home2Activity.class, launch).setup();
        home = controller.get();
        // The token is polled for because the user pages are loaded with it, and web checks that
        // it never appears in a page address.
        await("login", () -> ApplicationInfo.nbsApi.getToken() != null);
        settle();
        // getNextStartedActivity removes the intent it returns, so this loop empties the queue;
        // later calls to opened on home then see only what a test itself starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the start opened
        }
    }

    @After
    public void tearDown() {
        // Resets the server between tests; one test stops it part way, so the next one needs it
        // back.
        reset(server);
    }

    @Test
    public void storeAndUserTabsRouteToTheirPages() throws Exception {
        ((ViewPager) home.findViewById(R.id.view_flipper)).setCurrentItem(1);
        // Item 1 of the pager is the store tab; its WebView is the one whose address holds
        // Home/Index.
        WebView store = web(home, "Home/Index");
        // a tap on a book of a list opens its page in the store screen
        tap(store, page(store), FREE_BOOK_NAME);
        // opened checks that the tap started the store screen and builds it; web then checks that
        // it loaded the free book's detail address.
        web(opened(home, OnlineBookStoreActivity.class), "BookDetail/Index/" + FREE_BOOK);

        WebView user = userTab();
        String page = userPage(user);
        // The page goes into the failure message so a mismatch shows what the server returned.
        assertTrue(page, page.contains(ApplicationInfo.nbsApi.getUserName()) && page.contains(">登录</button>"));
        tap(user, page, "任务与签到");
        web(opened(home, OnlineBookStoreActivity.class), "User/Task");
    }

    @Test
    public void rechargesOtherAmountAsGivenAndRefusesAnEmptyAmount() throws Exception {
        WebView pay = web(recharge(), "User/PayMoney");
        String page = userPage(pay);
        click(pay, page, "其他金额");
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with nothing typed must not reach the page: the last loaded address stays a
        // page address, not a javascript: call.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(shadowOf(pay).getLastLoadedUrl().startsWith("javascript:"));

        click(pay, page, "其他金额");
        dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // The typed text goes to the page as written, so 12.50 keeps its two decimals in the
        // Direct call.
        find(dlg.getWindow().getDecorView(), EditText.class).setText("12.50");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("javascript:Direct(12.50)", shadowOf(pay).getLastLoadedUrl());
    }

    @Test
    public void anOrdersPayPageShowsItUnpaidAndTheBankPageUnbindsItsCard() throws Exception {
        Activity screen = recharge();
        WebView pay = web(screen, "User/PayMoney");
        click(pay, userPage(pay), "移动充值卡");
        // The pay screen starts after the click returns, so it is polled with peek, which leaves
        // the intent queued for opened to take.
        await("the pay screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        WebView order = web(opened(screen, PayOSActivity.class), "User/Payway");
        String page = userPage(order);
        assertTrue(page, page.contains("订单 T") && page.contains("1000 书币　未支付"));
        click(order, page, "记住这张卡");

        WebView user = userTab();
        // The binding shows on the user page as the card count; it is polled until the page reads
        // one card.
        await("the card bound", () -> userPage(user).contains("银行卡</a>　1 张"));
        // remembered again, it stays
        click(order, page, "记住这张卡");
        settle();
        tap(user, userPage(user), "银行卡");
        // A null class lets opened accept whatever screen the bank link starts.
        WebView bank = web(opened(home, null), "User/Bank");
        page = userPage(bank);
        assertTrue(page, page.contains("<li>移动充值卡　"));
        click(bank, page, "解除绑定");
        // The unbind is complete when the app calls the page's CloseBind with 1.
        await("the page told", () -> "javascript:CloseBind(1)".equals(shadowOf(bank).getLastLoadedUrl()));
    }

    @Test
    public void vipOfferAndFastOpenShowThePriceThenTheRechargePrompt() throws Exception {
        WebView user = userTab();
        click(user, userPage(user), "会员");
        Activity screen = opened(home, WAPActivity.class);
        WebView vip = web(screen, "VipBuySdk");
        click(vip, userPage(vip), "开通月度会员");
        // With before null any dialog counts; the dialog returned is handed to the second check so
        // it waits for a newer one.
        AlertDialog price = recharges(screen, null);

        tap(user, userPage(user), "我的活动");
        screen = opened(home, null);
        WebView promotion = web(screen, "User/Promotion");
        String page = userPage(promotion);
        click(promotion, page, "快速开通");
        // Passing the VIP price dialog makes recharges wait for a new dialog, not pass on the old
        // one.
        recharges(screen, price);
        // no purchase told
        assertNull(ShadowToast.getTextOfLatestToast());

        // a failure is told
        server.stop();
        click(promotion, page, "快速开通");
        // With the server stopped, the same button must end in a toast.
        await("the failure told", () -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void signPageTellsTheAppTheDayIsSigned() throws Exception {
        // the sign state that the device login at the start fetches: not signed today
        await("the sign state", () -> SignManager.getInstance().getSignInfo() != null
                && SignManager.getInstance().getSignInfo().getIssn() == 1 && !SignManager.getInstance().isSigned());
        // The shelf's user button opens the task page in its own list screen.
        home.findViewById(R.id.ibtn_shelf_user).performClick();
        WebView task = web(opened(home, WebBookListActivity.class), "User/Task");
        click(task, userPage(task), "签到");
        await("signed in", () -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        // After signing, the page reloaded by userPage carries a script line, and run makes the
        // bridge call that it makes.
        run(task, userPage(task));
        // what the shelf's sign prompt reads to close (Home2Activity.checkSignState, GuideSignView)
        assertTrue(SignManager.getInstance().isSigned());
        // 我的资料's 刷新资料 fetches the profile that the server now has
        WebView user = userTab();
        tap(user, userPage(user), "我的资料");
        WebView info = web(opened(home, OnlineBookStoreActivity.class), "User/EditUserInfo");
        click(info, userPage(info), "刷新资料");
        // Polled because the profile arrives after the click, once the server's reply comes back.
        await("the profile signed", () -> UserProfileManageService.currentUserProfile().getCurrentProfile().isSign == 1);
    }

    @Test
    public void sharePagesDailyShareReachesWeChat() throws Exception {
        WebView share = web(sharePage(), "Share/Index");
        click(share, userPage(share), "每日分享");
        await("WeChat's answer", () -> "未安装微信".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharePagesBookCityAndShelfGoBackToTheirTabs() throws Exception {
        // A button's index is the tab it must bring back: 去书架 at 0 selects pager item 0 and 去书城 at
        // 1 selects item 1.
        String[] buttons = {"去书架", "去书城"};
        for (int tab = 0; tab < buttons.length; tab++) {
            Activity share = sharePage();
            WebView page = web(share, "Share/Index");
            click(page, userPage(page), buttons[tab]);
            // The share screen ends with a result; receiveResult hands that result to home as
            // onActivityResult, which is what switches the tab.
            shadowOf(home).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
            assertEquals(tab, ((ViewPager) home.findViewById(R.id.view_flipper)).getCurrentItem());
        }
    }

    @Test
    public void shareScoresLinkTheirIncomeAndSpending() throws Exception {
        Activity share = sharePage();
        WebView page = web(share, "Share/Index");
        click(page, userPage(page), "积分明细");
        // 积分明细 opens the income list in a list screen, and its link to the spending list opens a
        // store screen.
        Activity scores = opened(share, WebBookListActivity.class);
        WebView add = web(scores, "Share/ScoreAddInfo");
        tap(add, userPage(add), "积分支出");
        web(opened(scores, OnlineBookStoreActivity.class), "Share/ScoreReduceInfo");
    }

    @Test
    public void aBookPagesVolumeListsItsOwnChaptersAndOpensTheChosenOne() throws Exception {
        ListView tea = volumes(bookPage(TEA_BOOK_NAME), TEA_BOOK);
        // Each row reads as the chapter name, a space and its free or paid mark, as rows builds
        // it.
        await("the chapters", () -> rows(tea).equals("[第一章 开张 免费, 第二章 旧伞 收费, 第三章 来信 收费]"));

        Activity screen = bookPage(PAID_BOOK_NAME);
        ListView stars = volumes(screen, PAID_BOOK);
        await("the chapters", () -> rows(stars).startsWith("[第一章 信标 免费, 第二章 航线 免费, 第三章 暗流 收费"));
        // Rows after the headers are chapters, so header count plus one is the second chapter;
        // with one header row it is position 2.
        int second = stars.getHeaderViewsCount() + 1;
        // Reset before every simulated click here and in call, so a click soon after an earlier
        // one is not held back by the stored click time.
        JSCatch.setClickTime(0);
        stars.performItemClick(stars, second, second);
        // The chapter list lives in the chapter screen, so its context is that screen; its result
        // is then handed to the book screen.
        Activity volumes = (Activity) stars.getContext();
        shadowOf(screen).receiveResult(volumes.getIntent(), shadowOf(volumes).getResultCode(), shadowOf(volumes).getResultIntent());
        await("the reader", () -> shadowOf(screen).peekNextStartedActivity() != null);
        // The reader is asked for the path that KJFileUrl.makePath builds from the book's .kot
        // file under the user's folder of the online cache and "1".
        assertEquals(KJFileUrl.makePath(StorageService.getOnlineCacheDir() + "/" + ApplicationInfo.nbsApi.getUserName()
                + "/" + PAID_BOOK_NAME + ".kot", "1"), shadowOf(screen).getNextStartedActivity().getStringExtra(TorsaZaApp.EXTRA_FILE_PATH));
    }

    @Test
    public void batchDownloadPageDownloadsTheFreeChaptersAndPromptsForThePaidOnes() throws Exception {
        Activity screen = bookPage(PAID_BOOK_NAME);
        WebView detail = web(screen, "BookDetail/Index/" + PAID_BOOK);
        tap(detail, page(detail), "批量下载");
        WebView batch = web(opened(screen, null), "BookDetail/BatchDownload");
        String page = page(batch);
        // The labels carry the chapter counts the server's batch page shows; the free batch must
        // cache chapter 1 and raise no dialog.
        click(batch, page, "免费章节 2 章");
        await("the free chapters downloaded", () -> KOCFileUtil.canOfflineRead(screen,
                ApplicationInfo.nbsApi.getUserName(), PAID_BOOK_NAME, PAID_BOOK, 1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The paid batch raises a buy prompt instead of downloading.
        click(batch, page, "后面全部 4 章");
        await("the buy prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(KOCFileUtil.canOfflineRead(screen, ApplicationInfo.nbsApi.getUserName(), PAID_BOOK_NAME, PAID_BOOK, 2));
    }

    @Test
    public void wholeDownloadShowsInTheDownloadManagerAndOpensInTheReader() throws Exception {
        Activity screen = bookPage(FREE_BOOK_NAME);
        WebView detail = web(screen, "BookDetail/Index/" + FREE_BOOK);
        String page = page(detail);
        click(detail, page, "整本下载");
        // The toast is compared with the app's own string resource, not with a copied text.
        String added = screen.getString(R.string.search_page_add_download_task);
        await("task added", () -> added.equals(ShadowToast.getTextOfLatestToast()));

        // the page tells the screen it has a book to download: the caption offers the download manager
        run(detail, page);
        settle();
        // withText finds the view in the screen's tree that shows the download manager caption,
        // the one the script line offered.
        TextView manager = withText(screen.getWindow().getDecorView(), screen.getString(R.string.download_manager));
        manager.performClick();
        Activity downloads = opened(screen, DownloadActivity.class);
        ListView list = find(downloads.getWindow().getDecorView(), ListView.class);
        // Each download row's item prints as the book name, a newline and 已完成, so this waits for
        // the single finished task.
        await("downloaded", () -> list.getAdapter().getCount() == 1
                && String.valueOf(list.getAdapter().getItem(0)).equals(FREE_BOOK_NAME + "\n已完成"));

        // the book is there now: 整本下载 offers to open it, and it opens in the reader
        click(detail, page, "整本下载");
        await("open or download", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button is the one that opens the book; the reader screen it starts is
        // TorsaZaApp, given the .epub file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent reader = shadowOf(screen).getNextStartedActivity();
        assertEquals(TorsaZaApp.class.getName(), reader.getComponent().getClassName());
        assertTrue(String.valueOf(reader.getExtras()), String.valueOf(reader.getExtras()).contains(FREE_BOOK_NAME + ".epub"));
    }

    @Test
    public void aLinkToABookTheStoreLacksSaysSo() throws Exception {
        ShadowToast.reset();
        // newIntent delivers the link to the running home screen; the id is one the server has no
        // book for.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("torsaza://com.the9.reader?id=9876543&oid=1")));
        String error = home.getString(R.string.js_all_error);
        await("the app's message", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Nothing opens for the unknown book; only the app's error toast is shown.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- what the WebView does

    /** The user tab's page. */
    private WebView userTab() throws Exception {
        ((ViewPager) home.findViewById(R.id.view_flipper)).setCurrentItem(2);
        // Item 2 is the user tab; web's match is case-sensitive, so the address part is lower-case
        // here.
        return web(home, "user/index");
    }

    /** The user tab's 充值: the recharge screen. */
    private Activity recharge() throws Exception {
        WebView user = userTab();
        click(user, userPage(user), "充值");
        return opened(home, RechargeActivity.class);
    }

    /** The dialog after before: the offer's price and the balance; its 充值 opens the recharge page from screen. */
    private static AlertDialog recharges(Activity screen, AlertDialog before) throws Exception {
        // The dialog is compared by reference, so a dialog counts only if it differs from before.
        await("the price", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog price = ShadowAlertDialog.getLatestAlertDialog();
        // Price and balance come from the server: 1000 書币 asked, 0 held.
        assertEquals("需要 1000 书币，当前余额 0 书币", shadowOf(price).getMessage());
        price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        opened(screen, OnlineBookStoreActivity.class);
        return price;
    }

    /** The user tab's 分享: the share page in its own screen. */
    private Activity sharePage() throws Exception {
        WebView user = userTab();
        click(user, userPage(user), "分享");
        return opened(home, WebBookListActivity.class);
    }

    /** 目录 on the screen's book page: the list of the chapter screen it opens. */
    private static ListView volumes(Activity screen, String id) throws Exception {
        WebView detail = web(screen, "BookDetail/Index/" + id);
        click(detail, page(detail), "目录");
        Activity volumes = opened(screen, ChapterAcitvity.class);
        // The chapter screen's pull-to-refresh list wraps the ListView that holds the rows;
        // getRefreshableView returns that inner list.
        return find(volumes.getWindow().getDecorView(), PullToRefreshListView.class).getRefreshableView();
    }

    /** A chapter list's rows: each chapter's name and its mark. */
    private static String rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // The range skips header and footer rows, so only chapter rows are read; getView with no
        // view to reuse builds each row fresh.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_chapter_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_chapter_state)).getText());
        }
        return rows.toString();
    }

    /** The store tab's book of this name: its page in the store screen. */
    private Activity bookPage(String name) throws Exception {
        ((ViewPager) home.findViewById(R.id.view_flipper)).setCurrentItem(1);
        WebView store = web(home, "Home/Index");
        tap(store, page(store), name);
        return opened(home, OnlineBookStoreActivity.class);
    }

    /** The screen that from started (of the class type, if given), started. */
    private static Activity opened(Activity from, Class<? extends Activity> type) throws Exception {
        // The intent is taken off the queue, so each call to opened needs a start of its own.
        Intent open = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened", open);
        if (type != null) {
            assertEquals(type.getName(), open.getComponent().getClassName());
        }
        // Builds the class the intent names, with that intent, and takes it through setup so its
        // pages start loading.
        return Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open)
                .setup().get();
    }

    /** The WebView of the screen whose last page's address holds part. */
    private static WebView web(Activity activity, String part) throws Exception {
        // Every WapView in the screen is gathered depth first; the first whose last address
        // contains part wins, and the addresses seen go into the failure message.
        List<WapView> waps = new ArrayList<WapView>();
        collect(activity.getWindow().getDecorView(), waps);
        List<String> urls = new ArrayList<String>();
        for (WapView wap : waps) {
            String url = shadowOf(wap.getWebView()).getLastLoadedUrl();
            urls.add(url);
            if (url != null && url.contains(part)) {
                // Pages that need the token get it from the bridge, so it must never be in the
                // address.
                assertFalse("the token in a page address", url.contains("tk="));
                return wap.getWebView();
            }
        }
        throw new AssertionError("no page " + part + " on " + activity + ": " + urls);
    }

    /**
     * Walks the view tree depth first, adding a WapView before its children, so outer pages come
     * before inner ones.
     */
    private static void collect(View v, List<WapView> into) {
        if (v instanceof WapView) {
            into.add((WapView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    /** A tap on the link with this text: the WebView hands its address to its client. */
    private static void tap(WebView web, String page, String text) {
        // The link must end in exactly this text; for href="a?x=1&amp;y=2">银行卡</a> the address
        // handed on is a?x=1&y=2.
        Matcher m = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(page);
        assertTrue("no link " + text, m.find());
        // The client decides where the address goes, as on a real tap; its boolean answer is not
        // used.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, unescape(m.group(1)));
    }

    /** A click on the button with this label: its call on the bridge, with the arguments as JS reads them. */
    private static void click(WebView web, String page, String label) throws Exception {
        // The arguments stop at the first double quote, so quotes inside them are written as
        // entities and unescaped; for onclick="tkr.buy('1', 3)">买</button> the name is buy and the
        // arguments are '1', 3.
        Matcher m = Pattern.compile("onclick=\"tkr\\.(\\w+)\\(([^\"]*)\\)\">" + Pattern.quote(label) + "</button>").matcher(page);
        assertTrue("no button " + label, m.find());
        call(web, m.group(1), unescape(m.group(2)));
    }

    /** What the page's script line does: its call on the bridge. */
    private static void run(WebView web, String page) throws Exception {
        // Only this exact guarded form is matched; the arguments run to the first closing bracket
        // and are passed without unescaping.
        Matcher m = Pattern.compile("<script>if \\(window\\.tkr\\) \\{ tkr\\.(\\w+)\\(([^)]*)\\); \\}</script>").matcher(page);
        assertTrue("no script line", m.find());
        call(web, m.group(1), m.group(2));
    }

    /**
     * Reads a JS argument list as the bridge would get it: single-quoted strings, with a backslash
     * keeping the next character, and runs of digits; commas, spaces and any other character
     * between arguments are skipped. For 'a\'b', 12 the arguments are a'b and 12.
     */
    private static void call(WebView web, String name, String s) throws Exception {
        List<String> args = new ArrayList<String>();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\'') {
                StringBuilder a = new StringBuilder();
                for (i++; s.charAt(i) != '\''; i++) {
                    a.append(s.charAt(i) == '\\' ? s.charAt(++i) : s.charAt(i));
                }
                args.add(a.toString());
            } else if (Character.isDigit(ch)) {
                int end = i;
                while (end < s.length() && Character.isDigit(s.charAt(end))) {
                    end++;
                }
                args.add(s.substring(i, end));
                i = end - 1;
            }
        }
        // The bridge is the object the app added to the WebView under the name tkr.
        Object bridge = shadowOf(web).getJavascriptInterface("tkr");
        JSCatch.setClickTime(0);
        // The first public method with this name and this many parameters is called; an int
        // parameter gets the argument parsed as an integer, any other gets the string.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args.get(i)) : args.get(i);
                }
                method.invoke(bridge, values);
                return;
            }
        }
        // Reached when no method has both the name and the argument count.
        throw new AssertionError("the bridge has no " + name + " of " + args.size() + " arguments");
    }

    private static String unescape(String s) {
        // &amp; is replaced last so an escaped entity stays one: &amp;lt; becomes &lt;, not <.
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
