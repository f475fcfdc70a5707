/*
 * Each test writes a small UTF-8 TXT book into a per-test temporary folder and opens it through
 * the shelf host with openReader. It then drives the reader with synthesized touches, viewer
 * commands or button clicks, and checks the viewer, the speech-engine shadow or what
 * StorageService kept. The shelf started in setUp is shared with every helper and stopped in
 * tearDown. The persistence tests stop and restart StorageService and rebuild
 * ApplicationInfo.setting, so the values they read back can only come from storage. frame and
 * listen are package-visible because the online reading tests reuse them to start reading aloud in
 * their own reader.
 */
package com.torsaza.framework.os.android.ui.main;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.find;
import static com.torsaza.framework.testing.NbsTestSupport.press;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static com.torsaza.framework.testing.NbsTestSupport.startShelf;
import static com.torsaza.framework.testing.NbsTestSupport.stopShelf;
import static com.torsaza.framework.testing.NbsTestSupport.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.Point;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextPage;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.MarginSettingPage;
import com.torsaza.framework.os.android.ui.view.ReadingSetBar;
import com.torsaza.framework.testing.NbsTestSupport;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * A TXT book opened the way the program opens it (ApplicationInfo.openReader starts TorsaZaApp,
 * whose AndroidKJViewer opens the file off the main thread), pages turned, the reader left; the
 * position read is kept in the history and the book reopens there.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    /**
     * Each test gets its own directory for the books it writes, removed afterwards, so equal file
     * names in different tests never share a file or a history record.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The shelf activity returned by startShelf; openReader is called on it, and its shadow
     * records the reader intent that openReader then takes.
     */
    private Activity host;

    @Before
    public void setUp() {
        host = startShelf();
    }

    @After
    public void tearDown() {
        stopShelf();
    }

    /** openReader as the shelf calls it; the reader activity it starts, with its viewer open. */
    private ActivityController<TorsaZaApp> openReader(String path) throws Exception {
        assertTrue(ApplicationInfo.openReader(host, path));
        // getNextStartedActivityForResult consumes the recorded start, so a second openReader on
        // the same host gets its own intent, not this one again.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(TorsaZaApp.class.getName(), intent.getComponent().getClassName());
        ActivityController<TorsaZaApp> c = Robolectric.buildActivity(TorsaZaApp.class, intent).setup();
        // setup() can return before the file has been opened off the main thread, so the helper
        // polls isOpen; callers can use the viewer's document as soon as this returns.
        await("the book did not open", () -> viewer(c).isOpen());
        return c;
    }

    static AndroidKJFileViewFrame frame(ActivityController<TorsaZaApp> c) {
        // The helper is static so that code outside this class, such as the online reading tests,
        // can reach the frame of a controller built there.
        return NbsTestSupport.frame(c.get());
    }

    /** The path of a TXT book of the given number of chapters. */
    private String writeBook(String name, int chapters) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= chapters; i++) {
            // Each chapter is a heading line followed by one fixed paragraph line, so a book of n
            // chapters has 2n lines; the 20-chapter book below has 40 lines and fills several
            // pages, while 1 chapter fills a single page.
            sb.append("第").append(i).append("章\n　　雨停了，街灯一盏一盏亮起来，她把信折好放进口袋，沿着运河走回家。\n");
        }
        File book = tmp.newFile(name);
        // The bytes are written as UTF-8 so that the Chinese text reaches the reader intact
        // whatever the platform's default charset is.
        Files.write(book.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return book.getAbsolutePath();
    }

    /** A TXT book of the given number of chapters, opened in the reader. */
    private ActivityController<TorsaZaApp> openBook(String name, int chapters) throws Exception {
        return openReader(writeBook(name, chapters));
    }

    private static void touch(View v, int action, int x, int y) {
        // Both times are 0 and the meta state is 0; the event is recycled right after dispatch
        // because the view does not keep it.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap at y on the view (the select view: opens or closes the set bar). */
    private static void tap(View v, int y) {
        // A DOWN followed by an UP at the same point, with no MOVE between, is what the page and
        // the select view treat as a tap.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2, y);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2, y);
    }

    /**
     * A tap in the page's middle shows the menus, then the caption bar's 听书; the platform's
     * speech engine, which the reader creates then, reports it is ready.
     */
    static ShadowTextToSpeech listen(AndroidKJFileViewFrame frame) throws Exception {
        ShadowTextToSpeech engine = tapListen(frame);
        // The shadow engine never calls its init listener by itself, so readiness is simulated
        // here with SUCCESS; the no-engine test calls tapListen instead and passes ERROR.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    /** The menus shown and 听书 tapped: the speech engine that the reader creates, not yet ready. */
    private static ShadowTextToSpeech tapListen(AndroidKJFileViewFrame frame) throws Exception {
        // JSCatch keeps the last click time in a static field; zeroing it keeps a click from an
        // earlier test or call from making this tap look like a double click.
        JSCatch.setClickTime(0);
        View page = frame.getKJFileView();
        tap(page, page.getHeight() / 2);
        // The menus appear through work posted to the main looper, which must run before the
        // caption bar can report the listen button as visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(frame.getCaptionBar().getListenIsVisible());
        frame.getCaptionBar().findViewWithTag(3).performClick();
        // Idling 200 ms of looper time runs the delayed work started by the click, after which the
        // speak select view must be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, frame.getSpeakSelectView().getVisibility());
        // The engine the click created is the latest instance; a null last text shows that nothing
        // is spoken before onInit is called.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(engine.getLastSpokenText());
        return engine;
    }

    @Test
    public void listenReadsFromTheChosenLineAndTurnsThePages() throws Exception {
        AndroidKJFileViewFrame frame = frame(openBook("听.txt", 20));
        TextDocument doc = (TextDocument) frame.getKJViewer().doc;
        // The first page is captured before listening, so its begin and end positions give the
        // text expected as the first utterance.
        TextPage first = doc.getPage();
        ShadowTextToSpeech engine = listen(frame);
        assertEquals(doc.getText(first.beginPos, first.endPos), engine.getLastSpokenText());

        // the line dragged to the page's third line: reading goes on from there
        ViewerSetting s = frame.getKJViewer().setting;
        Point pt = new Point();
        first.calcFirstLinePos(pt, s);
        int y = pt.y + first.lineHeight(0, s) + first.lineHeight(1, s) + first.lineHeight(2, s) / 2;
        long third = first.lines.get(2).beginPos;
        View select = frame.getSpeakSelectView();
        // The drag starts on the first line and ends on the third, so reading is expected to
        // restart at the third line's begin position.
        touch(select, MotionEvent.ACTION_DOWN, 10, pt.y);
        touch(select, MotionEvent.ACTION_MOVE, 10, y);
        touch(select, MotionEvent.ACTION_UP, 10, y);
        assertEquals(doc.getText(third, first.endPos), engine.getLastSpokenText());

        // each page read turns the page, to the end of the book, where reading stops
        await("reading did not reach the end", () -> select.getVisibility() == View.GONE);
        List<String> spoken = engine.getSpokenTextList();
        assertTrue(spoken.size() > 3);
        assertTrue(doc.isEndOfFile());
        // The first utterance is the whole first page, read before the drag; the rest, joined,
        // must equal the text from the third line to the end of the last page, so consecutive
        // pages were read with no gap and no overlap.
        assertEquals(doc.getText(third, doc.getPage().endPos), String.join("", spoken.subList(1, spoken.size())));
    }

    @Test
    public void setBarSpeedAndVoiceReachTheEngineAndQuitStopsReading() throws Exception {
        // A local server is needed because the woman voice pack is downloaded from it; the finally
        // block clears the configured server and stops it even if an assertion fails.
        NBSServer server = startServer();
        try {
            AndroidKJFileViewFrame frame = frame(openBook("声.txt", 8));
            TextDocument doc = (TextDocument) frame.getKJViewer().doc;
            ShadowTextToSpeech engine = listen(frame);
            String page = engine.getLastSpokenText();
            // The position is recorded so that later checks can show that neither the pause nor
            // quitting turned the page.
            long pos = doc.getCurPos();

            // a tap on the page opens the set bar and pauses: the page is not turned meanwhile
            View select = frame.getSpeakSelectView();
            tap(select, select.getHeight() / 2);
            ReadingSetBar bar = frame.getReadSetBar();
            assertTrue(bar.getShowStatus());
            assertTrue(engine.isStopped());
            // Idling runs any page turn that might have been posted; an unchanged position proves
            // the paused reader did not turn.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pos, doc.getCurPos());

            SeekBar speed = bar.findViewById(R.id.read_speed_seekbar);
            speed.setProgress(100);
            // The rate is applied when the touch stops, so the listener is called by hand after
            // setProgress; the test expects progress 100 to give a rate of 150 in the engine's
            // parameter bundle, which is read through reflection.
            shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            assertEquals(150, ((android.os.Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt("rate"));

            // 女声 the first time: its pack is downloaded to the app's download folder, then used
            File pack = new File(StorageService.getAppDownloadDir(), "woman.jet");
            // The pack must be absent beforehand, so the click has to download it before a voice
            // can be set.
            assertFalse(pack.exists());
            bar.findViewById(R.id.rb_voice_woman).performClick();
            await("the voice pack was not downloaded", () -> engine.getCurrentVoice() != null);
            assertEquals("woman", engine.getCurrentVoice().getName());
            assertFalse(engine.getCurrentVoice().isNetworkConnectionRequired());
            assertTrue(pack.isFile() && pack.length() > 0);
            assertEquals(View.GONE, bar.findViewById(R.id.woman_progress).getVisibility());

            // closing the bar reads the page again
            tap(select, select.getHeight() / 2);
            assertFalse(bar.getShowStatus());
            // Exactly two utterances, the first page and its re-reading on closing the bar, show
            // that changing the speed and voice spoke nothing.
            assertEquals(2, engine.getSpokenTextList().size());
            assertEquals(page, engine.getLastSpokenText());

            // 退出朗读 in the bar stops it
            tap(select, select.getHeight() / 2);
            bar.findViewById(R.id.quit_reading).performClick();
            assertEquals(View.GONE, select.getVisibility());
            assertFalse(bar.getShowStatus());
            shadowOf(Looper.getMainLooper()).idle();
            // After quitting, neither the position nor the number of utterances may change, even
            // once the looper has run.
            assertEquals(pos, doc.getCurPos());
            assertEquals(2, engine.getSpokenTextList().size());
            // The pack lives in the app's download folder, not the temporary folder, so it is
            // deleted here to let the absence check at the start hold again.
            pack.delete();
        } finally {
            NBSConstant.setServer(null);
            server.stop();
        }
    }

    @Test
    public void noSpeechEngineQuitsReadingAndTheNextListenTriesAnew() throws Exception {
        AndroidKJFileViewFrame frame = frame(openBook("无.txt", 8));
        ShadowTextToSpeech engine = tapListen(frame);
        // ERROR takes the path where the engine cannot load; reading must then end with a toast
        // and the select view hidden.
        engine.getOnInitListener().onInit(TextToSpeech.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("本地语音加载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, frame.getSpeakSelectView().getVisibility());
        // The failed engine is shut down, so the next listen has to create a new one, which the
        // identity check below asserts.
        assertTrue(engine.isShutdown());
        Thread.sleep(400); // a tap within 300 ms of the last one is ignored
        assertFalse(tapListen(frame) == engine);
    }

    @Test
    public void theTimersEndStopsReading() throws Exception {
        AndroidKJFileViewFrame frame = frame(openBook("时.txt", 8));
        listen(frame);
        View select = frame.getSpeakSelectView();
        tap(select, select.getHeight() / 2);
        ReadingSetBar bar = frame.getReadSetBar();
        CheckBox t15 = bar.findViewById(R.id.cb_timer_15);
        // Checking the 15-minute box starts the countdown that the next step shortens.
        t15.performClick();
        // fifteen minutes later: the last second of the countdown
        ReflectionHelpers.setField(bar, "recLen", 15 * 60 - 2);
        await("the timer did not stop reading", () -> select.getVisibility() == View.GONE);
        // At its end the timer must stop reading and also clear its own check box.
        assertFalse(t15.isChecked());
    }

    /** 翻页 in the bottom menu, then 拖动模式 or 翻页模式 in its panel. */
    @Test
    public void pageTurningPanelSwitchesBetweenDragAndPaperModes() throws Exception {
        AndroidKJFileViewFrame frame = frame(openBook("翻.txt", 1));
        AndroidKJViewer v = (AndroidKJViewer) frame.getKJViewer();
        // A tap in the page's middle shows the menus, where the 翻页 button lives.
        tap(frame.getKJFileView(), frame.getKJFileView().getHeight() / 2);
        press(frame, "翻页");
        press(frame, "拖动模式");
        assertFalse(v.isPaperMode());
        press(frame, "翻页模式");
        assertTrue(v.isPaperMode());
        // Even after switching back to paper mode, the stored default tool name is expected to
        // stay Text.DragTool.
        assertEquals("Text.DragTool", v.setting.globSetting.txtDefaultToolName);
    }

    @Test
    public void readPositionIsKeptAfterLeavingTheReader() throws Exception {
        // Thirty chapters are enough for three forward commands to leave a position well inside
        // the book.
        String path = writeBook("运河.txt", 30);

        ActivityController<TorsaZaApp> c = openReader(path);
        KJViewer v = viewer(c);
        assertTrue(v.isFormat("TXT"));
        // A book with no history must open at position 0, so the position reached later is due to
        // the commands alone.
        assertEquals(0, v.doc.getCurPos());
        for (int i = 0; i < 3; i++) {
            assertTrue(v.onViewerCmd(106));
            // The looper is idled after each command so the new page is laid out before the next
            // command is given.
            shadowOf(Looper.getMainLooper()).idle();
        }
        long pos = v.doc.getCurPos();
        assertTrue(pos > 0);
        ((AndroidKJViewer) v).onCmd_AddBookmark();
        // Leaving the reader is what saves the position; history and last bookmark are read back
        // only after destroy.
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
        ApplicationInfo.loadHistory(host);
        ActivityController<TorsaZaApp> again = openReader(path);
        KJViewer v2 = viewer(again);
        assertEquals(pos, v2.doc.getCurPos());
        // The page laid out on reopening must start at the saved position and extend past it.
        assertTrue(((TextDocument) v2.doc).getPage().endPos > pos);
        assertTrue(v2.onViewerCmd(105));
        shadowOf(Looper.getMainLooper()).idle();
        long back = v2.doc.getCurPos();
        // Command 105 has to move the position back, so the second visit leaves a value different
        // from the first.
        assertTrue(back < pos);
        again.pause().stop().destroy();

        // the second visit updates the same record
        int n = 0;
        // Every record whose url equals the path is counted; exactly one, holding the newer
        // position, shows the record was updated rather than added again.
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
        ActivityController<TorsaZaApp> c = openBook("夜.txt", 1);
        KJViewer v = viewer(c);
        int day = v.setting.txtTheme.bkg.bkColor;
        int night = v.setting.txtNeightTheme.bkg.bkColor;
        // The day and night colours must differ, or the checks after the mode change could not
        // tell them apart.
        assertTrue(day != night);
        v.onViewerCmd(144);
        assertEquals(1, v.setting.globSetting.readingFontMode);
        assertEquals(night, v.setting.txtTheme.bkg.bkColor);
        c.pause().stop().destroy();

        StorageService.stopService();
        StorageService.startService(host);
        // A fresh ViewerSetting discards what is in memory, so the values asserted next can only
        // come from loadConfig.
        ApplicationInfo.setting = new ViewerSetting();
        ApplicationInfo.loadConfig(host);
        assertEquals(1, ApplicationInfo.setting.globSetting.readingFontMode);
        assertEquals(night, ApplicationInfo.setting.txtTheme.bkg.bkColor);
        // The day colour is kept in its own theme, so it is not lost while the night colour sits
        // in the active theme.
        assertEquals(day, ApplicationInfo.setting.txtDayTimeTheme.bkg.bkColor);
    }

    @Test
    public void marginSetInTheThemeDialogIsThereAfterReopening() throws Exception {
        String book = writeBook("边.txt", 1);
        ActivityController<TorsaZaApp> c = openReader(book);
        AndroidKJViewer v = (AndroidKJViewer) viewer(c);
        v.onCmd_ThemeSetting();
        MarginSettingPage page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                MarginSettingPage.class);
        // find returns the first SeekBar on the margin page; adding 17 to its progress must change
        // the horizontal gap.
        SeekBar left = find(page, SeekBar.class);
        left.setProgress(left.getProgress() + 17);
        shadowOf(left).getOnSeekBarChangeListener().onStopTrackingTouch(left);
        int margin = v.setting.workArea.pageHGap0;
        assertTrue(margin > 0);
        c.pause().stop().destroy();

        // The same restart and reload as in the night-mode test, so the reopened viewer gets the
        // margin from storage alone.
        StorageService.stopService();
        StorageService.startService(host);
        ApplicationInfo.setting = new ViewerSetting();
        ApplicationInfo.loadConfig(host);
        KJViewer again = viewer(openReader(book));
        assertEquals(margin, again.setting.workArea.pageHGap0);
    }
}
