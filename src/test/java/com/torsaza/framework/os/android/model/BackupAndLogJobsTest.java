package com.torsaza.framework.os.android.model;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.login;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.settle;
import static com.torsaza.framework.testing.NbsTestSupport.startDevice;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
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
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.share.ShareGift;
import com.torsaza.framework.os.android.ui.activity.AppSettingActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.os.android.ui.view.ReadingSetBar;
import com.torsaza.framework.os.android.util.CrashHandler;
import com.torsaza.framework.os.android.util.PluginUtil;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Backup/restore and the password table (J25), crash and error logs (J22), the share gift (J14),
 * the read-aloud timer (J16) and plugins (J23), as the program's own classes reach them.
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
        api = login(context);
    }

    @After
    public void tearDown() {
        reset(server);
    }

    /** J25: from the settings screen, a restore brings back the backed-up settings and database; clear empties history. */
    @Test
    public void settingsScreenBacksUpRestoresAndClears() throws Exception {
        StorageService.initAppRootDir();
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        // no backup yet: the restore tells so
        runDataItem(settings, "恢复数据", "未找到备份目录");

        StorageService sto = StorageService.instance();
        assertTrue(sto.savePassword("1234"));
        boolean caption = ApplicationInfo.setting.globSetting.showSysCaptionBar;
        runDataItem(settings, "备份数据", "备份数据完成");

        assertTrue(StorageService.instance().savePassword("9999"));
        withText(settings.getWindow().getDecorView(), "显示状态栏").performClick();
        assertEquals(!caption, ApplicationInfo.setting.globSetting.showSysCaptionBar);
        runDataItem(settings, "恢复数据", "恢复数据完成");
        assertEquals("the backed-up password", "1234", StorageService.instance().loadPassword());
        assertEquals("the backed-up setting", caption, ApplicationInfo.setting.globSetting.showSysCaptionBar);
        assertEquals(caption, ((CheckBox) withText(settings.getWindow().getDecorView(), "显示状态栏")).isChecked());

        // an empty password clears the table
        assertTrue(StorageService.instance().savePassword(""));
        assertNull(StorageService.instance().loadPassword());

        runDataItem(settings, "清除数据", "清除数据完成");
        assertNotNull(ApplicationInfo.history);
        assertEquals(0, ApplicationInfo.history.size());
        settings.finish();
        assertEquals(AppSettingActivity.RESULT_HISTORY_CHANGED, shadowOf(settings).getResultCode());
    }

    /** Taps the settings item, confirms its dialog and waits for the toast it ends with. */
    private static void runDataItem(AppSettingActivity settings, String item, final String toast) throws Exception {
        ShadowToast.reset();
        withText(settings.getWindow().getDecorView(), item).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(item + "?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(toast, 10000, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static TextView withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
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

    /** J22: the crash handler reports and passes the crash on; errlog reaches the server. */
    @Test
    public void crashHandlerChainsAndErrorLogReachesServer() throws Exception {
        // logConfig "0" (the default): the application installs no crash handler
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            SharedPreferenceUtils.inputSP(context, "com.torsaza.framework", "logConfig", "1");
            ((ApplicationInfo) RuntimeEnvironment.getApplication()).onCreate();
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            RuntimeException crash = new RuntimeException("boom");
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
            assertEquals("the previous handler still gets the crash", 1, passedOn.size());
            assertSame(crash, passedOn.get(0));
        } finally {
            SharedPreferenceUtils.inputSP(context, "com.torsaza.framework", "logConfig", "0");
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        assertTrue(api.senLogToServer(context, "java.lang.RuntimeException: boom"));
        await("error log", () -> !server.getErrorLogs().isEmpty());
        String log = server.getErrorLogs().get(0);
        assertTrue(log, log.contains("java.lang.RuntimeException: boom"));
        assertTrue(log, log.contains("username=" + api.getUserName()));
    }

    /** J14: the share-gift broadcast on the sign-in page credits the book once and tells the user. */
    @Test
    public void shareGiftBroadcastCreditsTheShare() throws Exception {
        Intent open = new Intent(context, OnlineBookStoreActivity.class);
        open.putExtra("IP_WAP_URL", NBSConstant.URL_WEBSITE + "User/Signin");
        Activity store = Robolectric.buildActivity(OnlineBookStoreActivity.class, open).setup().get();
        ShareGift.bid = "1253527";
        ShareGift.canGetGift = true;
        OnlineBookStoreActivity.onShareNotifySignPage(store);
        await("share gift", () -> ShareGift.bid == null);
        settle();
        assertFalse(ShareGift.canGetGift);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // no book to credit: nothing is sent, the user is not told of a gift
        ShadowToast.reset();
        OnlineBookStoreActivity.onShareNotifySignPage(store);
        settle();
        assertNull(ShadowToast.getLatestToast());
    }

    /** J16: the sleep timer: one box at a time, a second tap on the same box turns it off. */
    @Test
    public void readAloudTimerKeepsOneChoice() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReadingSetBar bar = new ReadingSetBar(activity);
        CheckBox t15 = bar.findViewById(R.id.cb_timer_15);
        CheckBox t30 = bar.findViewById(R.id.cb_timer_30);
        t15.performClick();
        assertTrue(t15.isChecked());
        t30.performClick();
        assertTrue(t30.isChecked());
        assertFalse(t15.isChecked());
        t30.performClick();
        assertFalse(t30.isChecked());
        assertFalse(t15.isChecked());
        t15.performClick();
        bar.quitReading(0);
        assertFalse(t15.isChecked());
    }

    /** J23: a PDF without the plugin is not opened in the reader; with the plugin it goes there. */
    @Test
    public void missingPdfPluginIsNotCrashedInto() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AllBookShelfRefactor shelf = new AllBookShelfRefactor(activity);
        shelf.startReader("/sdcard/book.pdf");
        // no plugin and no plugin APK in the assets: nothing is opened, nothing crashes
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo plugin = new PackageInfo();
        plugin.packageName = PluginUtil.PDF_PLUGIN_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(plugin);
        shelf.startReader("/sdcard/book.pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(PluginUtil.PDF_PLUGIN_PACKAGE, view.getPackage());
        assertEquals("application/pdf", view.getType());
    }
}
