package com.torsaza.framework.os.android.ui.main;

import static com.torsaza.framework.testing.NbsTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.MarginSettingPage;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A TXT book opened the way the program opens it (ApplicationInfo.openReader starts TorsaZaApp,
 * whose AndroidKJViewer opens the file off the main thread), pages turned, the reader left; the
 * position read is kept in the history and the book reopens there.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private Activity host;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ApplicationInfo.appContext = context;
        StorageService.startService(context);
        ApplicationInfo.loadHistory(context);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        StorageService.stopService();
        ApplicationInfo.history = null;
        ApplicationInfo.setting = new ViewerSetting();
        ApplicationInfo.appContext = null;
    }

    private static void idleUntil(KJViewer v) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!v.isOpen() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the book did not open", v.isOpen());
    }

    /** openReader as the shelf calls it; the reader activity it starts, with its viewer open. */
    private ActivityController<TorsaZaApp> openReader(String path) throws Exception {
        assertTrue(ApplicationInfo.openReader(host, path));
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(TorsaZaApp.class.getName(), intent.getComponent().getClassName());
        ActivityController<TorsaZaApp> c = Robolectric.buildActivity(TorsaZaApp.class, intent).setup();
        idleUntil(viewer(c));
        return c;
    }

    private static KJViewer viewer(ActivityController<TorsaZaApp> c) throws Exception {
        Field f = TorsaZaApp.class.getDeclaredField("frame");
        f.setAccessible(true);
        return ((AndroidKJFileViewFrame) f.get(c.get())).getKJViewer();
    }

    @Test
    public void readPositionIsKeptAfterLeavingTheReader() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            sb.append("第").append(i).append("章\n　　雨停了，街灯一盏一盏亮起来，她把信折好放进口袋，沿着运河走回家。\n");
        }
        File book = tmp.newFile("运河.txt");
        FileOutputStream os = new FileOutputStream(book);
        os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        os.close();
        String path = book.getAbsolutePath();

        ActivityController<TorsaZaApp> c = openReader(path);
        KJViewer v = viewer(c);
        assertTrue(v.isFormat("TXT"));
        assertEquals(0, v.doc.getCurPos());
        for (int i = 0; i < 3; i++) {
            assertTrue(v.onViewerCmd(106));
            shadowOf(Looper.getMainLooper()).idle();
        }
        long pos = v.doc.getCurPos();
        assertTrue(pos > 0);
        ((AndroidKJViewer) v).onCmd_AddBookmark();
        c.pause().stop().destroy();

        StorageService sto = StorageService.instance();
        BookUrl record = sto.loadReadHistory().find(new BookUrl(path));
        assertNotNull("the book is in the history", record);
        assertEquals(pos, record.lastReadBmc.txtPos);
        assertEquals(pos, sto.loadFileLastBookmark(path).txtPos);
        List<BookmarkWithContent> marks = sto.loadFileBookmarks(path, false);
        assertEquals(1, marks.size());
        assertEquals(pos, marks.get(0).txtPos);

        // opened again, the reader starts where it was left
        ApplicationInfo.loadHistory(context);
        ActivityController<TorsaZaApp> again = openReader(path);
        KJViewer v2 = viewer(again);
        assertEquals(pos, v2.doc.getCurPos());
        assertTrue(((TextDocument) v2.doc).getPage().endPos > pos);
        assertTrue(v2.onViewerCmd(105));
        shadowOf(Looper.getMainLooper()).idle();
        long back = v2.doc.getCurPos();
        assertTrue(back < pos);
        again.pause().stop().destroy();

        // the second visit updates the same record
        int n = 0;
        for (BookUrl u : StorageService.instance().loadReadHistory().records) {
            if (path.equals(u.url)) {
                n++;
                assertEquals(back, u.lastReadBmc.txtPos);
            }
        }
        assertEquals(1, n);
    }

    @Test
    public void nightModeChosenInTheReaderSurvivesAReload() throws Exception {
        File book = tmp.newFile("夜.txt");
        FileOutputStream os = new FileOutputStream(book);
        os.write("夜色渐深。\n".getBytes(StandardCharsets.UTF_8));
        os.close();
        ActivityController<TorsaZaApp> c = openReader(book.getAbsolutePath());
        KJViewer v = viewer(c);
        int day = v.setting.txtTheme.bkg.bkColor;
        int night = v.setting.txtNeightTheme.bkg.bkColor;
        assertTrue(day != night);
        v.onViewerCmd(144);
        assertEquals(1, v.setting.globSetting.readingFontMode);
        assertEquals(night, v.setting.txtTheme.bkg.bkColor);
        c.pause().stop().destroy();

        StorageService.stopService();
        StorageService.startService(context);
        ApplicationInfo.setting = new ViewerSetting();
        ApplicationInfo.loadConfig(context);
        assertEquals(1, ApplicationInfo.setting.globSetting.readingFontMode);
        assertEquals(night, ApplicationInfo.setting.txtTheme.bkg.bkColor);
        assertEquals(day, ApplicationInfo.setting.txtDayTimeTheme.bkg.bkColor);
    }

    @Test
    public void marginSetInTheThemeDialogIsThereAfterReopening() throws Exception {
        File book = tmp.newFile("边.txt");
        FileOutputStream os = new FileOutputStream(book);
        os.write("江流宛转绕芳甸，月照花林皆似霰。\n".getBytes(StandardCharsets.UTF_8));
        os.close();
        ActivityController<TorsaZaApp> c = openReader(book.getAbsolutePath());
        AndroidKJViewer v = (AndroidKJViewer) viewer(c);
        v.onCmd_ThemeSetting();
        MarginSettingPage page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                MarginSettingPage.class);
        SeekBar left = find(page, SeekBar.class);
        left.setProgress(left.getProgress() + 17);
        shadowOf(left).getOnSeekBarChangeListener().onStopTrackingTouch(left);
        int margin = v.setting.workArea.pageHGap0;
        assertTrue(margin > 0);
        c.pause().stop().destroy();

        StorageService.stopService();
        StorageService.startService(context);
        ApplicationInfo.setting = new ViewerSetting();
        ApplicationInfo.loadConfig(context);
        KJViewer again = viewer(openReader(book.getAbsolutePath()));
        assertEquals(margin, again.setting.workArea.pageHGap0);
    }
}
