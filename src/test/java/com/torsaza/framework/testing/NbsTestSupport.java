package com.torsaza.framework.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.DRMService;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.BookList;
import com.torsaza.framework.os.android.ui.uicontrols.CaptionBar2;
import com.torsaza.framework.os.android.util.ActivityStack;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.CacheManager;

import nbs.server.NBSServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.simple.eventbus.EventBus;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests against the NBS replacement server (stubs/nbs/server) share: the server, the
 * device and services that ApplicationInfo.startService sets up, the device login, waiting on the
 * main looper, and the reset of the shared static state.
 */
public final class NbsTestSupport {
    /** How long await waits for an answer. */
    public static final long WAIT_MS = 10000;

    private NbsTestSupport() {
    }

    /** Records the outcome of one request. */
    public static class Result extends NBSApiCallback {
        public boolean done;
        public Object data;
        public NBSError error;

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

        /** Idles the main looper until the answer comes (fails after WAIT_MS). */
        public Result await() throws Exception {
            NbsTestSupport.await("no answer from the server", () -> done);
            return this;
        }

        /** await, and the answer is no error. */
        public Result ok() throws Exception {
            assertNull(await().error);
            return this;
        }
    }

    /** Starts the NBS replacement on a free port and points NBSConstant at it. */
    public static NBSServer startServer() throws IOException {
        NBSServer server = new NBSServer();
        NBSConstant.setServer("http://127.0.0.1:" + server.start(0));
        return server;
    }

    /** The context in ApplicationInfo and StorageService started. */
    public static Context startStorage() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo.appContext = context;
        StorageService.startService(context);
        return context;
    }

    /** Stops what startStorage started. */
    public static void stopStorage() {
        StorageService.stopService();
        ApplicationInfo.appContext = null;
    }

    /** startStorage with the reading history loaded; the screen that books are opened from. */
    public static Activity startShelf() {
        ApplicationInfo.loadHistory(startStorage());
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Stops what startShelf started; drops the history and the setting that the reader left. */
    public static void stopShelf() {
        stopStorage();
        ApplicationInfo.history = null;
        ApplicationInfo.setting = new ViewerSetting();
    }

    /** The device with this id, the context in ApplicationInfo and StorageService started. */
    public static Context startDevice(String imei, boolean mountStorage) {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(imei);
        if (mountStorage) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        return startStorage();
    }

    /** startDevice with storage, the chapter key service and no cached chapters, logged in. */
    public static NBSApi startReaderDevice(String imei) throws Exception {
        Context context = startDevice(imei, true);
        DRMService.startService(context);
        // the cache folder outlives a test
        delete(new File(StorageService.getOnlineCacheDir()));
        return login(context);
    }

    /** The device login the program does at start; the logged-in api becomes ApplicationInfo.nbsApi. */
    public static NBSApi login(Context context) throws Exception {
        NBSApi api = new NBSApi();
        Result login = new Result();
        assertTrue(api.autoLogin(context, null, login));
        login.ok();
        ApplicationInfo.nbsApi = api;
        return api;
    }

    /** The book's detail from the server, as the logged-in api asks for it. */
    public static NBSBookInfo bookDetail(Context context, String bid) throws Exception {
        Result r = new Result();
        ApplicationInfo.nbsApi.getBookDetails(context, bid, r, null);
        return (NBSBookInfo) r.ok().data;
    }

    /** The book's chapter list (its first 20) from the server. */
    public static NBSBookVolumeSet chapterList(Context context, String bid) throws Exception {
        Result r = new Result();
        ApplicationInfo.nbsApi.getBookVolumeList(context, bid, null, "1", "20", null, null, null, r, null);
        return (NBSBookVolumeSet) r.ok().data;
    }

    /** The reading engine with the stored setting, without its platform part (no page sound). */
    public static KJViewer engine() {
        KJViewer v = new KJViewer() {
            @Override
            public void turnPageSoundPlay() {
            }
        };
        v.loadSetting(StorageService.instance());
        return v;
    }

    /** Idles the main looper until the condition holds; fails with what after WAIT_MS. */
    public static void await(String what, Callable<Boolean> until) throws Exception {
        await(what, WAIT_MS, until);
    }

    /** Idles the main looper until the condition holds; fails with what after ms milliseconds. */
    public static void await(String what, long ms, Callable<Boolean> until) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!until.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, until.call());
    }

    /** Idles the main looper for ms milliseconds (in real time, for answers from other threads). */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the answers in flight arrive, when the test waits for nothing to happen. */
    public static void settle() throws InterruptedException {
        idle(1500);
    }

    /** Deletes a file or a folder with all in it. */
    public static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Leaves no cached chapters of the logged-in user and no open online book for later tests. */
    public static void clearOnlineBook() {
        delete(new File(StorageService.getOnlineCacheDir(), ApplicationInfo.nbsApi.getUserName()));
        CacheManager.getInstance().setOnlineResouce(null);
        BookInfoManager.getInstance().saveBookInfo(null);
    }

    /** Resets what the setup left in shared static state and stops the server. */
    public static void reset(NBSServer server) {
        // a shelf sync that the stopped server leaves unanswered would hold back the next one
        SyncUtil.getInstance().setSyncReady();
        leaveScreens();
        ApplicationInfo.nbsApi = null;
        DRMService.stopService();
        stopStorage();
        NBSConstant.setServer(null);
        server.stop();
    }

    /**
     * The screens left open (not destroyed: a home screen's exit ends the process) get no later
     * events, and the next start shows the shelf.
     */
    public static void leaveScreens() {
        for (Activity screen : ActivityStack.getInstance().mActivities) {
            EventBus.getDefault().unregister(screen);
        }
        AppManager.getInstance().setCurrentPage(0);
    }

    /** A store page as the WebView fetches it. */
    public static String page(WebView web) throws Exception {
        return get(shadowOf(web).getLastLoadedUrl());
    }

    /** A user's page as its script loads it: its body again with the token from the page's bridge (tkr). */
    public static String userPage(WebView web) throws Exception {
        String tk = ((JSCatch) shadowOf(web).getJavascriptInterface("tkr")).getTK();
        assertNotNull(tk);
        String url = shadowOf(web).getLastLoadedUrl();
        return get(url + (url.contains("?") ? "&" : "?") + "part=body&tk=" + URLEncoder.encode(tk, "UTF-8"));
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
    }

    /** All that in holds, in closed. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The first view of the given type in v's tree, v itself included; null when there is none. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The first text view showing text in v's tree, v itself included; null when there is none. */
    public static TextView withText(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = withText(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The titles of the rows of a book list (a file browser's, a search's). */
    public static List<String> titles(BookList books) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < books.getListItemCount(); i++) {
            titles.add(books.getListItem(i).title);
        }
        return titles;
    }

    /** A TXT book of text in the app's cache folder, opened as the shelf does (openReader); the reader once it shows it. */
    public static TorsaZaApp openText(String name, String text) throws Exception {
        File book = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(book.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return read(Robolectric.buildActivity(Activity.class).setup().get(), book.getPath());
    }

    /** The book at path opened from host as the shelf opens it (openReader); the reader once it shows it. */
    public static TorsaZaApp read(Activity host, String path) throws Exception {
        assertTrue(ApplicationInfo.openReader(host, path));
        return open(shadowOf(host).getNextStartedActivityForResult().intent);
    }

    /** The reader started with intent, once its book is open. */
    public static TorsaZaApp open(Intent intent) throws Exception {
        TorsaZaApp reader = Robolectric.buildActivity(TorsaZaApp.class, intent).setup().get();
        KJViewer viewer = viewer(reader);
        await("the book opens", () -> viewer.isOpen());
        return reader;
    }

    /** The reader's viewer. */
    public static KJViewer viewer(Activity reader) {
        return frame(reader).getKJViewer();
    }

    /** The viewer of the reader that c started. */
    public static KJViewer viewer(ActivityController<? extends Activity> c) {
        return viewer(c.get());
    }

    /** The reader's page frame. */
    public static AndroidKJFileViewFrame frame(Activity reader) {
        return find(reader.getWindow().getDecorView(), AndroidKJFileViewFrame.class);
    }

    /** A tap on text under root (the reader's bars drop taps within 500 ms of the last), and what it opens shown. */
    public static void press(View root, String text) throws Exception {
        Thread.sleep(600);
        withText(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps 更多 on the reader's top bar, then the item text in the menu it drops down. */
    public static void moreMenu(Activity reader, String text) throws Exception {
        press(find(reader.getWindow().getDecorView(), CaptionBar2.class), "更多");
        ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int row = 0; row < menu.getCount(); row++) {
            if (text.equals(String.valueOf(menu.getItemAtPosition(row)))) {
                Thread.sleep(600);
                menu.performItemClick(menu, row, row);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return;
            }
        }
        throw new AssertionError(text + " is not in the menu");
    }
}
