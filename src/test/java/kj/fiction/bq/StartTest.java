package kj.fiction.bq;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.idle;
import static com.torsaza.framework.testing.NbsTestSupport.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.service.ApkSearchService;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;

import nbs.server.NBSServer;

import zsjh.advertising.system.utils.EncryptionAES;
import zsjh.advertising.system.utils.NetUtils;
import zsjh.server.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start of the program, and the start command (README "Start"):
 * mvn test -Dtest=StartTest [-Dstart.intent=...] [-Dstart.port=...] [-Dstart.screen=...]
 * Starts the NBS replacement on loopback, then the app from its manifest as Android does (the
 * Application, then the launcher activity Home2Activity with the MAIN/LAUNCHER intent), waits for
 * the device login and the bookshelf, opens the first book of the shelf in the reader (its first chapter
 * from the server), hands Home2Activity the optional intent (onNewIntent, as a
 * singleTask activity gets it), saves a screenshot and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartTest {
    /** An intent to pass after the start: a .txt file (path or file:// URI) or torsaza://com.the9.reader?id=&oid= */
    public static final String PROP_INTENT = "start.intent";
    /** The NBS replacement's port (default 0: a free one) */
    public static final String PROP_PORT = "start.port";
    /** Where the screenshot goes (default target/start-screen.png) */
    public static final String PROP_SCREEN = "start.screen";

    /** true: print the app's Android log too */
    public static final String PROP_LOG = "start.log";
    /** Another MAIN/LAUNCHER activity of the manifest to start instead of Home2Activity (its class name) */
    public static final String PROP_ACTIVITY = "start.activity";

    private static final long WAIT_MS = 20000;
    private static NBSServer server;
    private static AdServer adServer;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new NBSServer();
        int port = server.start(Integer.getInteger(PROP_PORT, 0));
        NBSConstant.setServer("http://127.0.0.1:" + port);
        System.out.println("[start] NBS replacement on http://127.0.0.1:" + port);
        // the zsjh advert and remote-config stand-in, with a key of this start's own
        String key = String.format("%016x", new java.security.SecureRandom().nextLong());
        adServer = new AdServer(key);
        System.setProperty(NetUtils.SERVER_PROPERTY, "http://127.0.0.1:" + adServer.start(0));
        System.setProperty(EncryptionAES.KEY_PROPERTY, key);
    }

    @AfterClass
    public static void stopServer() {
        ApplicationInfo.nbsApi = null; // logged in against this server
        NBSConstant.setServer(null);
        server.stop();
        System.clearProperty(NetUtils.SERVER_PROPERTY);
        System.clearProperty(EncryptionAES.KEY_PROPERTY);
        adServer.stop();
    }

    @Test
    public void startShowsBookshelfAfterDeviceLogin() throws Exception {
        if (Boolean.getBoolean(PROP_LOG)) {
            ShadowLog.stream = System.out;
        }
        Application app = RuntimeEnvironment.getApplication();
        // the Application of the manifest, created and started by the runner as Android does
        assertTrue(app instanceof App);
        assertSame(app.getApplicationContext(), App.getContext());
        assertNotNull(ApplicationInfo.nbsApi);

        // the device: its id, and the permissions of the manifest granted (the missing splash asks for them)
        TelephonyManager tm = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000017");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(pkg.requestedPermissions);

        String other = System.getProperty(PROP_ACTIVITY, "").trim();
        if (other.length() > 0 && !other.equals(Home2Activity.class.getName())) {
            startLauncher(app, other);
            return;
        }

        // the launcher intent that the manifest declares
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        assertEquals(Home2Activity.class.getName(), launch.getComponent().getClassName());
        // singleTask: a file or link sent later reaches the running Home2Activity.onNewIntent
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(launch.getComponent(), 0).launchMode);
        ActivityController<Home2Activity> controller = Robolectric.buildActivity(Home2Activity.class, launch).setup();
        final Home2Activity home = controller.get();
        assertFalse("Home2Activity finished at start", home.isFinishing());

        // the device login against the server, stored
        waitFor("device login", () -> ApplicationInfo.nbsApi.getToken() != null
                && StorageService.instance() != null && StorageService.instance().loadNBSLoginInfo() != null);
        NBSLoginInfo login = StorageService.instance().loadNBSLoginInfo();
        assertTrue(login.isDeviceLoginMode);
        assertEquals(ApplicationInfo.nbsApi.getToken(), login.token);

        // the bookshelf on screen with the books of the new device
        final AllBookShelfRefactor shelf = ApplicationInfo.nbookShelfPage;
        assertNotNull(shelf);
        final String[] recommended = app.getSharedPreferences("recommendBook", 0).getString("bookIds", "").split(",");
        assertEquals(3, recommended.length);
        waitFor("the recommended books on the bookshelf", () -> books(shelf).size() == recommended.length);
        idle(500);
        assertTrue(books(shelf).containsAll(Arrays.asList(recommended)));
        assertTrue(shelf.isShown());

        // the services that the start asked for (after the login: ApkSearchService), run as Android runs them
        boolean apkSearch = false;
        for (Intent service = shadowOf(app).getNextStartedService(); service != null;
                service = shadowOf(app).getNextStartedService()) {
            System.out.println("[start] service " + service.getComponent().getClassName());
            Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, service).create().startCommand(0, 1);
            apkSearch |= cls == ApkSearchService.class;
        }
        assertTrue("ApkSearchService not started after the login", apkSearch);
        idle(500);

        // a tap on the first book of the shelf opens its first chapter, with the server's text, in the reader
        int row = 0;
        while (!(((ListItem) shelf.dataModel.get(row)).tag instanceof BookUrl)) {
            row++;
        }
        String bid = Long.toString(((BookUrl) ((ListItem) shelf.dataModel.get(row)).tag).netBookId);
        shelf.onItemClick(null, null, row, row);
        Intent read = shadowOf(home).getNextStartedActivity();
        assertNotNull("a shelf tap started no reader", read);
        controller.pause().stop(); // the reader covers the home screen
        ActivityController<TorsaZaApp> reader = Robolectric.buildActivity(TorsaZaApp.class, read).setup();
        final KJViewer viewer = viewer(reader.get());
        final String text = firstChapterText(bid);
        waitFor("the first chapter of book " + bid + " in the reader", () -> viewer.isOpen()
                && viewer.doc.getCurOpenInnerFileIndex() == 0
                && ((TextDocument) viewer.doc).getText(0, Integer.MAX_VALUE).contains(text));
        reader.pause().stop().destroy();
        // back on the shelf: it shows the book read and, 200 ms later, checks for a cloud message
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idle(1500);

        // the optional intent, as a running singleTask activity receives it; the screen it opens
        // (the reader) is started in its turn
        Activity shown = home;
        String extra = System.getProperty(PROP_INTENT);
        if (extra != null && extra.trim().length() > 0) {
            Intent intent = toIntent(extra.trim());
            System.out.println("[start] passing " + intent + " to onNewIntent");
            controller.newIntent(intent);
            idle(3000);
            Intent started = shadowOf(home).getNextStartedActivity();
            System.out.println("[start] it started " + started);
            if (started != null && started.getComponent() != null
                    && started.getComponent().getPackageName().equals(app.getPackageName())) {
                Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(cls, started).setup().get();
                idle(3000);
            }
        }

        File png = new File(System.getProperty(PROP_SCREEN, "target/start-screen.png"));
        screenshot(shown, png);
        System.out.println("[start] screen " + shown.getClass().getName() + " saved to " + png.getAbsolutePath());
        System.out.println("[start] texts on the screen:");
        printTexts(shown.getWindow().getDecorView());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[start] dialog on the screen:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[start] last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Starts the MAIN/LAUNCHER activity name of the manifest with its launcher intent, waits for
     * the device login and its first pages, and shows its screen as the Home2Activity start does.
     */
    private static void startLauncher(Application app, String name) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent launch = null;
        for (android.content.pm.ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(name)) {
                launch = new Intent(main).setClassName(app, name);
            }
        }
        assertNotNull(name + " is no MAIN/LAUNCHER activity of the manifest", launch);
        Activity shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
        waitFor("device login", () -> ApplicationInfo.nbsApi.getToken() != null);
        idle(3000);
        File png = new File(System.getProperty(PROP_SCREEN, "target/start-screen.png"));
        screenshot(shown, png);
        System.out.println("[start] screen " + name + " saved to " + png.getAbsolutePath());
        System.out.println("[start] texts on the screen:");
        printTexts(shown.getWindow().getDecorView());
    }

    /** The text of the first chapter of book bid in the server's data */
    private static String firstChapterText(String bid) throws Exception {
        JSONArray books = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/nbs/server/data/books.json")),
                StandardCharsets.UTF_8)).getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
            if (bid.equals(books.getJSONObject(i).getString("bid"))) {
                return books.getJSONObject(i).getJSONArray("chapters").getJSONObject(0).getString("text");
            }
        }
        throw new AssertionError("book " + bid + " is not in the server's data");
    }

    /** The ids of the books on the shelf (its items hold a BookUrl; the add-book item holds none) */
    private static List<String> books(AllBookShelfRefactor shelf) {
        List<String> ids = new ArrayList<String>();
        if (shelf.dataModel != null) {
            for (int i = 0; i < shelf.dataModel.size(); i++) {
                Object tag = ((ListItem) shelf.dataModel.get(i)).tag;
                if (tag instanceof BookUrl) {
                    ids.add(Long.toString(((BookUrl) tag).netBookId));
                }
            }
        }
        return ids;
    }

    /** A file path or file:// URI becomes ACTION_VIEW text/plain; any other URI ACTION_VIEW of it. */
    private static Intent toIntent(String arg) {
        Uri uri = arg.contains("://") ? Uri.parse(arg) : Uri.fromFile(new File(arg).getAbsoluteFile());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme())) {
            intent.setDataAndType(uri, "text/plain");
        } else {
            intent.setData(uri);
        }
        return intent;
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        await("timed out waiting for " + what, WAIT_MS, done);
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
