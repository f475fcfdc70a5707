/*
 * Runs app jobs against a local NBSServer under Robolectric: backup, restore and clear from the
 * settings screen, the password table, crash and network-error logging with upload at the next
 * start, the share gift flow from the sign-in page, and starting a PDF without its plugin. setUp
 * starts the server, starts a device and logs it in for every test, and tearDown resets the
 * server. Several tests change process-wide state: the logConfig preference, the default uncaught
 * exception handler, the static ShareGift fields and ShadowToast. They put it back in finally
 * blocks or set it themselves before use, because later tests see the same values.
 */
package com.torsaza.framework.os.android.model;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.find;
import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.moreMenu;
import static com.torsaza.framework.testing.NbsTestSupport.openText;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.settle;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static com.torsaza.framework.testing.NbsTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.share.ShareGift;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.share.OneShareHelper;
import com.torsaza.framework.os.android.ui.activity.AppSettingActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.os.android.util.CrashHandler;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.testing.NbsTestSupport;

import nbs.server.NBSServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup/restore and the password table, crash and error logs, the share gift
 * and plugins, as the program's own classes reach them.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupAndLogJobsTest {
    private NBSServer server;
    private Context context;
    private NBSApi api;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = startDevice("860000000000077", true);
        // login returns the NBSApi used for direct requests such as the book volume list and the
        // share sign info.
        api = login(context);
    }

    @After
    public void tearDown() {
        reset(server);
    }

    /**
     * The settings screen, opened from a book's 更多 → 高级设置: a restore brings back the
     * backed-up settings and database; clear empties history.
     */
    @Test
    public void settingsScreenBacksUpRestoresAndClears() throws Exception {
        // The app root directory is set up before any job works under it; the test later deletes
        // its Backup folder.
        StorageService.initAppRootDir();
        TorsaZaApp reader = openText("设.txt", "秋风起兮白云飞。\n");
        moreMenu(reader, "高级设置");
        // The menu item starts AppSettingActivity for a result, and the same intent builds it, so
        // the result code can be checked at the end.
        Intent open = shadowOf(reader).getNextStartedActivityForResult().intent;
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class, open).setup().get();
        // a new device: no setting saved yet, the backup still holds the settings
        StorageService sto = StorageService.instance();
        // The password and the status-bar setting are captured before the backup so that the
        // restore can be checked against them.
        assertTrue(sto.savePassword("1234"));
        boolean caption = ApplicationInfo.setting.globSetting.showSysCaptionBar;
        runDataItem(settings, "备份数据", "备份数据完成");

        // Both values change after the backup, so only a working restore brings the originals
        // back.
        assertTrue(StorageService.instance().savePassword("9999"));
        withText(settings.getWindow().getDecorView(), "显示状态栏").performClick();
        assertEquals(!caption, ApplicationInfo.setting.globSetting.showSysCaptionBar);
        runDataItem(settings, "恢复数据", "恢复数据完成");
        assertEquals("the backed-up password", "1234", StorageService.instance().loadPassword());
        assertEquals("the backed-up setting", caption, ApplicationInfo.setting.globSetting.showSysCaptionBar);
        // The check box must show the restored value as well, not only the setting object.
        assertEquals(caption, ((CheckBox) withText(settings.getWindow().getDecorView(), "显示状态栏")).isChecked());
        // no backup: the restore tells so
        NbsTestSupport.delete(new File(StorageService.getAppRootDir(), "Backup"));
        runDataItem(settings, "恢复数据", "未找到备份目录");

        // an empty password clears the table
        assertTrue(StorageService.instance().savePassword(""));
        // Saving an empty password succeeds, and loading afterwards gives null.
        assertNull(StorageService.instance().loadPassword());

        runDataItem(settings, "清除数据", "清除数据完成");
        // History is emptied but stays a list rather than becoming null.
        assertNotNull(ApplicationInfo.history);
        assertEquals(0, ApplicationInfo.history.size());
        settings.finish();
        // Finishing reports RESULT_HISTORY_CHANGED so the opener learns that history was cleared.
        assertEquals(AppSettingActivity.RESULT_HISTORY_CHANGED, shadowOf(settings).getResultCode());
    }

    /** Taps the settings item, confirms its dialog and waits for the toast it ends with. */
    private static void runDataItem(AppSettingActivity settings, String item, final String toast) throws Exception {
        // Clearing earlier toasts keeps a toast left by a previous job from ending the wait.
        ShadowToast.reset();
        withText(settings.getWindow().getDecorView(), item).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text is the item name followed by a question mark.
        assertEquals(item + "?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends only when the latest toast equals the expected text.
        await(toast, 10000, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * With logConfig on, a crash is written to the log file and passed on; at the next start
     * the log reaches the server's errlog and the file is cleared.
     */
    @Test
    public void crashIsLoggedAndSentAtNextStart() throws Exception {
        // logConfig "0" (the default): the application installs no crash handler
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The log file is deleted first so that output from earlier runs stays out of the checks.
        File logFile = new File(CrashHandler.LOG_PATH + CrashHandler.LOG_FILE);
        logFile.delete();

        // The current default handler is kept so that the finally block can restore it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        // A collecting handler is installed before onCreate, so CrashHandler has it as the
        // previous handler to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            // Setting logConfig to 1 in the shared preferences makes onCreate install
            // CrashHandler, as the next assertion checks.
            SharedPreferenceUtils.inputSP(context, "com.torsaza.framework", "logConfig", "1");
            ((ApplicationInfo) RuntimeEnvironment.getApplication()).onCreate();
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            RuntimeException crash = new RuntimeException("boom");
            // The handler is called directly instead of throwing, so the test thread stays alive.
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
            assertEquals("the previous handler still gets the crash", 1, passedOn.size());
            assertSame(crash, passedOn.get(0));
            String saved = CrashHandler.readFile(logFile.getPath());
            assertTrue(saved, saved.contains("java.lang.RuntimeException: boom"));
            settle();
            // The crash is only written to the file here; the upload waits for the next onCreate.
            assertTrue("nothing is sent before the next start", server.getErrorLogs().isEmpty());

            // the next start
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            ((ApplicationInfo) RuntimeEnvironment.getApplication()).onCreate();
            await("error log", () -> !server.getErrorLogs().isEmpty());
            // Once the upload has run, the log file is removed.
            await("log file cleared", () -> !logFile.exists());
        } finally {
            // Restored even on failure, because preferences and the default handler outlive this
            // test.
            SharedPreferenceUtils.inputSP(context, "com.torsaza.framework", "logConfig", "0");
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        String log = server.getErrorLogs().get(0);
        assertTrue(log, log.contains("username=" + api.getUserName()));
        // The error log carries the username and a JSON body lying between the first '{' and the
        // last '}'.
        String body = log.substring(log.indexOf('{'), log.lastIndexOf('}') + 1);
        JSONObject sent = new JSONObject(body);
        // machineid is the device id from CrashHandler, and data holds the logged trace.
        assertEquals(CrashHandler.getMachineId(context), sent.getString("machineid"));
        assertTrue(body, sent.getString("data").contains("java.lang.RuntimeException: boom"));
    }

    /** A failed request is logged with its kind and op only when logConfig asks for network errors. */
    @Test
    public void netErrorIsLoggedOnlyWhenAskedFor() throws Exception {
        File logFile = new File(CrashHandler.LOG_PATH + CrashHandler.LOG_FILE);
        logFile.delete();
        // With the server stopped every request fails, which gives the network error to log.
        server.stop();
        try {
            SharedPreferenceUtils.inputSP(context, "com.torsaza.framework", "logConfig", CrashHandler.LOG_CRASH);
            NbsTestSupport.Result crashOnly = new NbsTestSupport.Result();
            api.getBookVolumeList(context, "1253527", null, "1", "20", null, null, null, crashOnly, null);
            assertNotNull(crashOnly.await().error);
            // Under LOG_CRASH a failed request writes no log file.
            assertFalse("crash logging only: no network error", logFile.exists());

            SharedPreferenceUtils.inputSP(context, "com.torsaza.framework", "logConfig", CrashHandler.LOG_CRASH_AND_NET);
            NbsTestSupport.Result failed = new NbsTestSupport.Result();
            api.getBookVolumeList(context, "1253527", null, "1", "20", null, null, null, failed, null);
            assertNotNull(failed.await().error);
        } finally {
            SharedPreferenceUtils.inputSP(context, "com.torsaza.framework", "logConfig", "0");
        }
        // Entries are joined by the torsaza_split marker, and one failed request gives one entry.
        // Its data field is itself a JSON string, so it is parsed twice.
        String[] entries = CrashHandler.readFile(logFile.getPath()).split("torsaza_split");
        assertEquals(1, entries.length);
        JSONObject data = new JSONObject(new JSONObject(entries[0]).getString("data"));
        assertEquals("getbookvolumelist maps to the chapter list kind", 2, data.getInt("errorType"));
        // Errorreason ends with the network error type marker.
        assertTrue(data.getString("Errorreason"), data.getString("Errorreason").endsWith("net-errorType:" + CrashHandler.TYPE_NET_ERROR));
        assertEquals("1253527", data.getString("bookId"));
        logFile.delete();
    }

    /** A share from the sign-in page reaches WeChat, which is not installed: the user is told, nothing is counted. */
    @Test
    public void pageShareWithoutWeChatCountsNothing() throws Exception {
        Activity store = openSignPage();
        // The page's JavaScript interface named tkr is the JSCatch that the page calls.
        JSCatch tkr = (JSCatch) shadowOf(find(store.getWindow().getDecorView(), WapView.class).getWebView())
                .getJavascriptInterface("tkr");
        Thread.sleep(600); // JSCatch ignores a second click within 500 ms
        // With WeChat not installed the share ends in a toast, and ShareGift.bid stays null
        // because no gift was set up.
        tkr.OnAppDailyShare(1253527);
        await("WeChat's answer", () -> "未安装微信".equals(ShadowToast.getTextOfLatestToast()));
        assertNull("no gift for a share not sent", ShareGift.bid);

        // Reset so that the first share's toast cannot satisfy the next wait.
        ShadowToast.reset();
        Thread.sleep(600);
        tkr.OnAppShare("http://book2.app.example/cover.png", "好书", "", "http://book2.app.example/Share/Index", 1);
        await("WeChat's answer", () -> "未安装微信".equals(ShadowToast.getTextOfLatestToast()));
        // settle lets pending work finish before the server is asked; issh 0 means no share was
        // counted.
        settle();
        assertEquals("not shared today", 0, shareSignInfo().get("issh").getAsInt());
    }

    /** A share that WeChat reports sent counts the day's share and credits the book's gift once. */
    @Test
    public void shareGiftBroadcastCreditsTheShare() throws Exception {
        Activity store = openSignPage();
        // ShareGift keeps the pending gift in static fields: the book id to credit and whether a
        // gift may be taken.
        ShareGift.bid = "1253527";
        ShareGift.canGetGift = true;
        new OneShareHelper(store).onShareSent();
        // The credit clears bid and canGetGift, so a second report cannot credit the book again.
        await("share gift", () -> ShareGift.bid == null);
        settle();
        assertFalse(ShareGift.canGetGift);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertEquals("shared today", 1, shareSignInfo().get("issh").getAsInt());

        // no book to credit: nothing is sent, the user is not told of a gift
        ShadowToast.reset();
        // bid is now null, so notifying the sign page sends nothing and shows no toast.
        OnlineBookStoreActivity.onShareNotifySignPage(store);
        settle();
        assertNull(ShadowToast.getLatestToast());
    }

    private Activity openSignPage() {
        Intent open = new Intent(context, OnlineBookStoreActivity.class);
        // IP_WAP_URL names the page the activity loads: the sign-in page under the site URL.
        open.putExtra("IP_WAP_URL", NBSConstant.URL_WEBSITE + "User/Signin");
        return Robolectric.buildActivity(OnlineBookStoreActivity.class, open).setup().get();
    }

    private JsonObject shareSignInfo() throws Exception {
        NbsTestSupport.Result info = new NbsTestSupport.Result();
        api.getShareSignInfo(context, info);
        // Gson turns data into a tree so that issh can be read whatever class data has.
        return new Gson().toJsonTree(info.ok().data).getAsJsonObject();
    }

    /** A PDF without the plugin is not opened in the reader (with it: LocalBooksTest). */
    @Test
    public void missingPdfPluginIsNotCrashedInto() throws Exception {
        // A bare activity hosts the shelf so that any started activity can be seen through its
        // shadow.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AllBookShelfRefactor shelf = new AllBookShelfRefactor(activity);
        shelf.startReader("/sdcard/book.pdf");
        // no plugin and no plugin APK in the assets: nothing is opened, nothing crashes
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
