package com.torsaza.framework.os.android.ui.page;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.delete;
import static com.torsaza.framework.testing.NbsTestSupport.find;
import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.settle;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.DRMService;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.PayOSActivity;
import com.torsaza.framework.os.android.ui.activity.RechargeActivity;
import com.torsaza.framework.os.android.ui.activity.SearchPageActivity;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ViewPager;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
    private static final String FREE_BOOK = "1019149";
    private static final String FREE_BOOK_NAME = "山海小记";

    private NBSServer server;
    private Home2Activity home;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        startDevice("860000000000043", true);
        DRMService.startService(RuntimeEnvironment.getApplication());
        delete(new File(StorageService.getOnlineCacheDir()));
        login(RuntimeEnvironment.getApplication());
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(pkg.requestedPermissions);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        home = Robolectric.buildActivity(Home2Activity.class, launch).setup().get();
        await("login", () -> ApplicationInfo.nbsApi.getToken() != null);
        settle();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the start opened
        }
    }

    @After
    public void tearDown() {
        reset(server);
    }

    @Test
    public void storeTabListsBooksAndABooksPageReadsCollectsAndDownloadsIt() throws Exception {
        ((ViewPager) home.findViewById(R.id.view_flipper)).setCurrentItem(1);
        WebView store = web(home, "Home/Index");
        String page = fetch(store);
        for (String list : new String[] {"新人推荐", "限时免费", "人气榜", "武侠仙侠", FREE_BOOK_NAME}) {
            assertTrue(list, page.contains(list));
        }

        // a tap on a book of a list opens its page in the store screen
        tap(store, page, FREE_BOOK_NAME);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(OnlineBookStoreActivity.class.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(OnlineBookStoreActivity.class, open).setup().get();
        WebView detail = web(screen, "BookDetail/Index/" + FREE_BOOK);
        page = fetch(detail);
        assertTrue(page.contains("<title>" + FREE_BOOK_NAME + "</title>"));

        click(detail, page, "收藏");
        await("collected", () -> "收藏成功，可在书架中阅读".equals(ShadowToast.getTextOfLatestToast()));
        click(detail, page, "下载");
        await("the free chapters downloaded", () -> KOCFileUtil.canOfflineRead(screen,
                ApplicationInfo.nbsApi.getUserName(), FREE_BOOK_NAME, FREE_BOOK, 2));
        // its share reaches WeChat, which is not installed here: the user is told
        click(detail, page, "分享");
        await("WeChat's answer", () -> "未安装微信".equals(ShadowToast.getTextOfLatestToast()));
        click(detail, page, "在线阅读");
        await("the reader opens", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(TorsaZaApp.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchListsTheBookByTitleAndSaysNoneForAnUnknownWord() throws Exception {
        SearchPageActivity search = Robolectric.buildActivity(SearchPageActivity.class).setup().get();
        View root = search.getWindow().getDecorView();
        find(root, EditText.class).setText("山海");
        find(root, Button.class).performClick();
        String page = fetch(web(search, "Search/List"));
        assertTrue(page, page.contains(">" + FREE_BOOK_NAME + "</a>"));

        // in no title or author of the store, in the intro of a book without copyright
        find(root, EditText.class).setText("守塔人");
        find(root, Button.class).performClick();
        WebView none = web(search, "Search/List");
        page = fetch(none);
        assertTrue(page, page.contains("没有找到") && !page.contains("BookDetail"));
        // the whole-web search of the word: its search opens the page of the book the web finds
        click(none, page, "全网搜索");
        await("whole-web search", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchWapActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("IP_WAP_URL").endsWith("&bid=1400001"));
    }

    @Test
    public void userCentreShowsTheAccountAndItsTaskPageSignsIn() throws Exception {
        ((ViewPager) home.findViewById(R.id.view_flipper)).setCurrentItem(2);
        WebView user = web(home, "user/index");
        String page = fetch(user);
        assertTrue(page, page.contains("请先登录") && page.contains("tkr.getTK()"));
        page = fetchAsUser(user);
        assertTrue(page, page.contains(ApplicationInfo.nbsApi.getUserName()) && page.contains(">登录</button>"));

        tap(user, page, "任务与签到");
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(OnlineBookStoreActivity.class.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(OnlineBookStoreActivity.class, open).setup().get();
        WebView task = web(screen, "User/Task");
        page = fetchAsUser(task);
        assertTrue(page, page.contains("今天还没签到"));
        click(task, page, "签到");
        await("signed in", () -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        page = fetchAsUser(task);
        assertTrue(page, page.contains("今天已签到") && !page.contains(">签到</button>"));

        // the share page, whose buttons open the share site
        tap(user, fetchAsUser(user), "分享");
        screen = Robolectric.buildActivity(OnlineBookStoreActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        page = fetchAsUser(web(screen, "Share/Index"));
        assertTrue(page, page.contains("今天还没分享") && page.contains(">分享书城</button>"));
    }

    @Test
    public void rechargePageOrdersStayUnpaid() throws Exception {
        ((ViewPager) home.findViewById(R.id.view_flipper)).setCurrentItem(2);
        WebView user = web(home, "user/index");
        click(user, fetchAsUser(user), "充值");
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(RechargeActivity.class.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(RechargeActivity.class, open).setup().get();
        WebView pay = web(screen, "User/PayMoney");
        String page = fetchAsUser(pay);
        assertTrue(page, page.contains("没有订单"));

        click(pay, page, "移动充值卡");
        await("the pay screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(PayOSActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        page = fetchAsUser(pay);
        assertTrue(page, page.contains("1000 书币　未支付") && page.contains("余额：0 书币"));
    }

    // ---------------------------------------------------------------- what the WebView does

    /** The WebView of the screen whose last page's address holds part. */
    private static WebView web(Activity activity, String part) throws Exception {
        List<WapView> waps = new ArrayList<WapView>();
        collect(activity.getWindow().getDecorView(), waps);
        List<String> urls = new ArrayList<String>();
        for (WapView wap : waps) {
            String url = shadowOf(wap.getWebView()).getLastLoadedUrl();
            urls.add(url);
            if (url != null && url.contains(part)) {
                assertFalse("the token in a page address", url.contains("tk="));
                return wap.getWebView();
            }
        }
        throw new AssertionError("no page " + part + " on " + activity + ": " + urls);
    }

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

    private static String fetch(WebView web) throws Exception {
        return get(shadowOf(web).getLastLoadedUrl());
    }

    /** What a user's page does: its body again with the token from the bridge. */
    private static String fetchAsUser(WebView web) throws Exception {
        String tk = ((JSCatch) shadowOf(web).getJavascriptInterface("tkr")).getTK();
        assertNotNull(tk);
        String url = shadowOf(web).getLastLoadedUrl();
        return get(url + (url.contains("?") ? "&" : "?") + "part=body&tk=" + URLEncoder.encode(tk, "UTF-8"));
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** A tap on the link with this text: the WebView hands its address to its client. */
    private static void tap(WebView web, String page, String text) {
        Matcher m = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(page);
        assertTrue("no link " + text, m.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, unescape(m.group(1)));
    }

    /** A click on the button with this label: its call on the bridge, with the arguments as JS reads them. */
    private static void click(WebView web, String page, String label) throws Exception {
        Matcher m = Pattern.compile("onclick=\"tkr\\.(\\w+)\\(([^\"]*)\\)\">" + Pattern.quote(label) + "</button>").matcher(page);
        assertTrue("no button " + label, m.find());
        List<String> args = new ArrayList<String>();
        String s = unescape(m.group(2));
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
        Object bridge = shadowOf(web).getJavascriptInterface("tkr");
        JSCatch.setClickTime(0);
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(m.group(1)) && method.getParameterTypes().length == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args.get(i)) : args.get(i);
                }
                method.invoke(bridge, values);
                return;
            }
        }
        throw new AssertionError("the bridge has no " + m.group(1) + " of " + args.size() + " arguments");
    }

    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
