/*
 * Drives the app's screens under Robolectric and checks four things: the generated view bindings
 * fill the listed fields, clear them on unbind and throw on a second unbind; the sex dialog stores
 * the chosen value and closes; the launcher-started MainActivity opens its screens with data from
 * a local NBS server; and the advert module shows adverts from an AdServer and reports shows and
 * taps. Screens are driven by their visible text. findText walks the decor view after forcing a
 * 1080x1920 layout, tapText climbs to a clickable ancestor, and opens starts the activity that the
 * last tap launched. The server tests set process-wide system properties, so they must clear them
 * and reset the servers in finally.
 */
package kj.fiction.bq.ui;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import kj.fiction.bq.App;
import kj.fiction.bq.R;
import kj.fiction.bq.model.bean.BookSortBean;
import kj.fiction.bq.model.bean.BookSubSortBean;
import kj.fiction.bq.model.bean.packages.BookSubSortPackage;
import kj.fiction.bq.ui.activity.BillboardActivity;
import kj.fiction.bq.ui.activity.BillboardActivity_ViewBinding;
import kj.fiction.bq.ui.activity.BookDetailActivity;
import kj.fiction.bq.ui.activity.BookDetailActivity_ViewBinding;
import kj.fiction.bq.ui.activity.BookDiscussionActivity;
import kj.fiction.bq.ui.activity.BookDiscussionActivity_ViewBinding;
import kj.fiction.bq.ui.activity.BookListActivity;
import kj.fiction.bq.ui.activity.BookListActivity_ViewBinding;
import kj.fiction.bq.ui.activity.BookListDetailActivity;
import kj.fiction.bq.ui.activity.BookListDetailActivity_ViewBinding;
import kj.fiction.bq.ui.activity.BookSortListActivity;
import kj.fiction.bq.ui.activity.MainActivity;
import kj.fiction.bq.ui.dialog.SexChooseDialog;
import kj.fiction.bq.ui.dialog.SexChooseDialog_ViewBinding;
import kj.fiction.bq.ui.fragment.BillBookFragment;
import kj.fiction.bq.ui.fragment.BillBookFragment_ViewBinding;
import kj.fiction.bq.ui.fragment.BookListFragment;
import kj.fiction.bq.ui.fragment.BookListFragment_ViewBinding;
import kj.fiction.bq.ui.fragment.BookShelfFragment;
import kj.fiction.bq.ui.fragment.BookShelfFragment_ViewBinding;
import kj.fiction.bq.ui.fragment.BookSortFragment;
import kj.fiction.bq.ui.fragment.BookSortFragment_ViewBinding;
import kj.fiction.bq.utils.PreferenceHelper;
import zsjh.advertising.system.manager.AdManager;
import zsjh.advertising.system.activity.WebAdActivity;
import zsjh.advertising.system.utils.EncryptionAES;
import zsjh.advertising.system.utils.NetUtils;
import zsjh.server.AdServer;

import nbs.server.NBSServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The kj.fiction.bq screens: each binding fills every bound field of a screen built from its
 * layout and clears them on its one allowed unbind; the sort grid opens the tapped category; the
 * zsjh adverts of the stand-in (stubs/zsjh/server) on the screens whose switch is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class KjScreensTest {

    /**
     * Reads a field by reflection, starting at the runtime class and walking up through the
     * superclasses, so a field declared in a parent class is still found; NoSuchFieldException is
     * thrown only after the walk passes Object and the class becomes null.
     */
    private static Object field(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Checks the binding contract in three steps: each named field is non-null after binding, each
     * is null after unbind, and a second unbind throws IllegalStateException.
     */
    private static void assertBindsOnce(Object target, Unbinder binding, String... fields) throws Exception {
        for (String name : fields) {
            assertNotNull(name, field(target, name));
        }
        // Drops the screen's requests first, as its onDestroy does, so no answer reaches a cleared view.
        if (target instanceof Activity || target instanceof Fragment) {
            ((CompositeDisposable) field(target, "disposables")).clear();
        }
        // Unbinding must null exactly the listed fields; the loop below reads them back through
        // the same reflection helper.
        binding.unbind();
        for (String name : fields) {
            assertNull(name, field(target, name));
        }
        // fail raises an AssertionError, which the catch below does not take, so a second unbind
        // that returns quietly fails the test.
        try {
            binding.unbind();
            fail("second unbind must throw");
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * setup drives the activity through create, start, resume and visible, so its views exist
     * before any field is read.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Puts the fragment in a plain Activity's content view; commitNow attaches it at once, so
     * getView() is non-null when the caller builds the binding.
     */
    private static Activity host(Fragment fragment) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    @Test
    public void activityBindingsAssignEveryViewAndUnbindOnce() throws Exception {
        // BookDetailActivity and BookDiscussionActivity get a book id under extra_book_id,
        // BookListDetailActivity gets an id under extra_cv, and the other screens start with an
        // empty intent.
        Intent detail = new Intent().putExtra("extra_book_id", "1001");
        BookDetailActivity detailActivity = start(BookDetailActivity.class, detail);
        assertBindsOnce(detailActivity, new BookDetailActivity_ViewBinding(detailActivity),
                "mRefreshLayout", "mIvCover", "mTvTitle", "mTvAuthor", "mTvType", "mTvWordCount",
                "mTvLatelyUpdate", "mTvChase", "mTvRead", "mTvFollowerCount", "mTvRetention",
                "mTvDayWordCount", "mTvBrief", "mHotCommentTitle", "mRvHotComment", "mReadLl");

        BillboardActivity billboard = start(BillboardActivity.class, new Intent());
        assertBindsOnce(billboard, new BillboardActivity_ViewBinding(billboard), "mRlRefresh", "mElvBoy", "mElvGirl");

        BookDiscussionActivity discussion = start(BookDiscussionActivity.class, new Intent().putExtra("extra_book_id", "1001"));
        assertBindsOnce(discussion, new BookDiscussionActivity_ViewBinding(discussion), "mSvSelector");

        BookListActivity bookList = start(BookListActivity.class, new Intent());
        assertBindsOnce(bookList, new BookListActivity_ViewBinding(bookList),
                "mRvTag", "mCbFilter", "mRvFilter", "mLlTabs", "mFlContent");

        BookListDetailActivity listDetail = start(BookListDetailActivity.class, new Intent().putExtra("extra_cv", "c1"));
        assertBindsOnce(listDetail, new BookListDetailActivity_ViewBinding(listDetail), "mRefreshLayout", "mRvContent");
    }

    @Test
    public void fragmentAndDialogBindingsAssignEveryViewAndUnbindOnce() throws Exception {
        // Each fragment is hosted before its binding is built, because the binding is given the
        // fragment's root view from getView().
        BillBookFragment billBook = BillBookFragment.newInstance("c1");
        host(billBook);
        assertBindsOnce(billBook, new BillBookFragment_ViewBinding(billBook, billBook.getView()), "mRefreshLayout", "mRvContent");

        BookListFragment bookList = BookListFragment.newInstance(BookListFragment.ORDER_LATEST);
        host(bookList);
        assertBindsOnce(bookList, new BookListFragment_ViewBinding(bookList, bookList.getView()), "mRefreshLayout", "mRvContent");

        BookShelfFragment shelf = new BookShelfFragment();
        host(shelf);
        assertBindsOnce(shelf, new BookShelfFragment_ViewBinding(shelf, shelf.getView()), "mRvContent");

        BookSortFragment sort = new BookSortFragment();
        // The sort data is set before hosting, with one category, one list on each side and "male"
        // as the last argument, so the grid has content when its view is created.
        sort.setSortData(Arrays.asList(new BookSortBean("玄幻", 3)),
                new BookSubSortPackage(Arrays.asList(new BookSubSortBean("玄幻", "m1")), Arrays.asList(new BookSubSortBean("言情", "f1"))), "male");
        host(sort);
        assertBindsOnce(sort, new BookSortFragment_ViewBinding(sort, sort.getView()), "mRvBookSort");

        // The dialog is shown first so that its content view exists when the binding looks up its
        // views.
        SexChooseDialog dialog = new SexChooseDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        assertBindsOnce(dialog, new SexChooseDialog_ViewBinding(dialog), "mIvClose", "mBtnBoy", "mBtnGirl");
    }

    @Test
    public void sexChooseDialogStoresTheChosenSex() throws Exception {
        SexChooseDialog dialog = new SexChooseDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        ((View) field(dialog, "mBtnGirl")).performClick();
        // A tap on the girl button must write "female" under KEY_SEX through PreferenceHelper and
        // must dismiss the dialog.
        assertEquals("female", PreferenceHelper.getInstance().getString(SexChooseDialog.KEY_SEX));
        assertTrue(!dialog.isShowing());
    }

    /** The TextView showing text (or, not exact, a text holding it) under root, laid out as a phone screen, or null. */
    private static TextView findText(View root, String text, boolean exact) {
        // Only the top call, on a view with no parent or on the window's root, forces an exact
        // 1080x1920 measure and layout. Recursive calls on children skip it, because a child has a
        // parent and is not its own root view.
        if (root.getParent() == null || root == root.getRootView()) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        // A view that is hidden, or is not a TextView, counts as showing nothing, so it never
        // matches a non-empty text.
        String shown = root instanceof TextView && root.isShown() ? ((TextView) root).getText().toString() : "";
        if (exact ? shown.equals(text) : shown.contains(text)) {
            return (TextView) root;
        }
        // The search is depth-first in child order, so when the same text appears twice, the view
        // that comes earlier in the tree wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the screen shows text, then taps the list row (or the view) that shows it. */
    private static void tapText(final Activity screen, final String text) throws Exception {
        // await polls until the text is present, then the view is looked up again because the
        // lambda's result is not kept.
        await("no " + text + " on " + screen.getClass().getSimpleName(),
                () -> findText(screen.getWindow().getDecorView(), text, true) != null);
        View v = findText(screen.getWindow().getDecorView(), text, true);
        // Climbs from the matched TextView and stops at the first view that has a click listener,
        // that sits directly in a RecyclerView, or whose parent is not a ViewGroup. For example, a
        // title inside a row layout inside a RecyclerView stops at the row layout, and the row is
        // tapped.
        while (v.getParent() instanceof ViewGroup && !(v.getParent() instanceof RecyclerView) && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Starts the screen that the last tap on from started, and waits until it shows text. */
    private static Activity opens(Activity from, Class<? extends Activity> cls, String text) throws Exception {
        // Takes the next intent recorded on from's shadow, so this must follow one tap that
        // started an activity; Robolectric does not launch it, so the intent is used to start the
        // screen here.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        final Activity screen = start(cls, started);
        // Unlike tapText, this match uses contains, so the text may be part of a longer line.
        await("no " + text + " on " + cls.getSimpleName(), () -> findText(screen.getWindow().getDecorView(), text, false) != null);
        return screen;
    }

    /** Starts MainActivity as the launcher does and waits for its four pages (after the device login). */
    private static MainActivity startMain(Context app) throws Exception {
        // Asks the package manager for this package's MAIN/LAUNCHER activities and keeps the one
        // that is MainActivity, so the test fails if the manifest stops declaring it as launcher.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent kj = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (MainActivity.class.getName().equals(info.activityInfo.name)) {
                kj = new Intent(launch).setClassName(app, info.activityInfo.name);
            }
        }
        assertNotNull("MainActivity is no MAIN/LAUNCHER of the manifest", kj);
        MainActivity main = start(MainActivity.class, kj);
        // Readiness is judged only by mLlTabs reaching four children, read through reflection.
        final LinearLayout tabs = (LinearLayout) field(main, "mLlTabs");
        await("the four pages", () -> tabs.getChildCount() == 4);
        return main;
    }

    @Test
    public void launcherStartsTheMainWhosePagesOpenTheScreensWithTheServersData() throws Exception {
        NBSServer server = startServer();
        // the NBS server is no advert server: the module's request fails and the pages come without adverts
        System.setProperty(NetUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
        try {
            Context app = startDevice("860000000000041", true);
            MainActivity main = startMain(app);
            // the start gave the ad module the app that shows its adverts
            Field pkg = AdManager.class.getDeclaredField("packageName");
            // packageName is a static field of AdManager, so get(null) reads it without an
            // instance.
            pkg.setAccessible(true);
            assertEquals(app.getPackageName(), pkg.get(null));

            // Each step taps a page tab by its label, then an entry on that page, then checks that
            // the expected activity was started and shows a text from the server's data.
            tapText(main, "分类");
            tapText(main, "武侠仙侠");
            opens(main, BookSortListActivity.class, "山海小记");

            tapText(main, "排行");
            tapText(main, "星河旅人");
            opens(main, BookDetailActivity.class, "北辰");

            tapText(main, "书单");
            tapText(main, "新人推荐");
            opens(main, BookListDetailActivity.class, "竹林茶话");

            // 排行榜 and 全部书单 are tapped on the main screen, so opens reads main's next started
            // intent for both; the exact match keeps 排行榜 apart from the tab 排行.
            tapText(main, "排行榜");
            opens(main, BillboardActivity.class, "人气榜");
            tapText(main, "全部书单");
            Activity lists = opens(main, BookListActivity.class, "限时免费");
            // a tag (a category) keeps the lists holding its books: 新人推荐 holds 竹林茶话 (都市生活)
            tapText(lists, "都市生活");
            // The filter is checked both ways, 限时免费 gone and 新人推荐 still there, so a list that has
            // only emptied does not pass.
            await("only 新人推荐", () -> findText(lists.getWindow().getDecorView(), "限时免费", true) == null
                    && findText(lists.getWindow().getDecorView(), "新人推荐", true) != null);
            // Tapping 全部 drops the tag, so 限时免费, removed by the filter, must come back.
            tapText(lists, "全部");
            await("all lists", () -> findText(lists.getWindow().getDecorView(), "限时免费", true) != null);
        } finally {
            // System properties are process-wide, so clearing the address here keeps it from
            // reaching later tests in the same JVM.
            System.clearProperty(NetUtils.SERVER_PROPERTY);
            reset(server);
        }
    }

    /** Waits until the advert stand-in has the report (type 1 click, 2 show) of advert adId. */
    private static void reported(AdServer ads, String type, int adId) throws Exception {
        // Scans every report the AdServer has recorded for one with the given type and adid and a
        // masterapp of kj.fiction.bq; adId is compared as its decimal string, so 303 matches an
        // adid of "303".
        await("report " + type + " of advert " + adId, () -> {
            for (Map<String, String> r : ads.getReports()) {
                if (type.equals(r.get("type")) && String.valueOf(adId).equals(r.get("adid"))
                        && "kj.fiction.bq".equals(r.get("masterapp"))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The web page that a tap on an advert opened (WebAdActivity, from the application). */
    private static String advertPage(Context app) {
        // Reads the next intent started on the Application's shadow, not on an activity's, and
        // returns its AdURL extra; each call consumes one intent, so it must follow exactly one
        // advert tap.
        Intent started = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(WebAdActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("AdURL");
    }

    @Test
    public void switchedOnScreensShowTheAdvertsOfTheAdServerAndReportShowsAndTaps() throws Exception {
        NBSServer server = startServer();
        // The same key string is given to the AdServer and set under EncryptionAES.KEY_PROPERTY,
        // so client and server use one key.
        AdServer ads = new AdServer("kj-test-key-0016");
        // The port returned by start(0) becomes the advert module's server address.
        System.setProperty(NetUtils.SERVER_PROPERTY, "http://127.0.0.1:" + ads.start(0));
        // kbookdetail is set to 0, and the last block checks for this as a GONE banner on the book
        // page.
        ads.setAdSetting("kbookdetail", 0);
        System.setProperty(EncryptionAES.KEY_PROPERTY, "kj-test-key-0016");
        try {
            Context app = startDevice("860000000000042", true);
            MainActivity main = startMain(app);
            // 书架: the book cover advert among the books; a tap downloads its app
            tapText(main, "字典通");
            // The download tap is observed through the latest toast, not through a started
            // activity.
            await("the download", () -> "开始下载字典通".equals(ShadowToast.getTextOfLatestToast()));
            // Advert 303 needs both a show report (type 2) and a click report (type 1); each wait
            // scans all reports, so the two may arrive in either order.
            reported(ads, "2", 303);
            reported(ads, "1", 303);

            // 分类: the banner over the categories; a tap opens its page
            tapText(main, "分类");
            // The banner is looked up by id in the main window after the tab switch and is tapped
            // only once it is shown.
            View banner = main.findViewById(R.id.kj_ad_banner);
            await("the banner", () -> banner.isShown());
            banner.performClick();
            // The opened page must end with /page/301.html, which ties it to advert 301 and its
            // reports below.
            assertTrue(advertPage(app).endsWith("/page/301.html"));
            reported(ads, "2", 301);
            reported(ads, "1", 301);

            // 排行: the feed advert heads the list
            tapText(main, "排行");
            tapText(main, "听书小站");
            assertTrue(advertPage(app).endsWith("/page/302.html"));
            // Only the click report is awaited for 302 here.
            reported(ads, "1", 302);

            // 书单: the feed advert heads the lists
            tapText(main, "书单");
            await("the lists", () -> findText(main.getWindow().getDecorView(), "新人推荐", true) != null);
            // Feed advert 302 also heads the lists page; advertPage consumes one started intent
            // per tap, so each tap is checked on its own.
            tapText(main, "听书小站");
            assertTrue(advertPage(app).endsWith("/page/302.html"));

            // the book page, switched off, shows no banner
            tapText(main, "排行");
            tapText(main, "星河旅人");
            Activity detail = opens(main, BookDetailActivity.class, "北辰");
            // The book page has the banner view but keeps it GONE while its switch is 0.
            assertEquals(View.GONE, detail.findViewById(R.id.kj_ad_banner).getVisibility());
        } finally {
            System.clearProperty(NetUtils.SERVER_PROPERTY);
            // Both properties are cleared and the AdServer is stopped before the NBS server is
            // reset, so no address, key or server outlives the test.
            System.clearProperty(EncryptionAES.KEY_PROPERTY);
            ads.stop();
            reset(server);
        }
    }
}
