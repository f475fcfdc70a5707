/*
 * Robolectric tests that open the reader, its settings pages, the file and chapter choosers and
 * the account screens by calling the framework's own entry points. setUp starts a local NBS
 * server, builds a plain host Activity, starts ApplicationInfo's service and installs a fresh
 * NBSApi as the global api, and tearDown undoes all three. Each test takes the intent a screen
 * started from that screen's Robolectric shadow, builds the target activity from it, and hands the
 * target's result back with receiveResult. The account tests share the server and the api, start
 * from registerThroughScreens, and poll with await until the server or api shows the expected
 * state.
 */
package com.torsaza.framework.os.android.ui.activity;

import static com.torsaza.framework.testing.NbsTestSupport.await;
import static com.torsaza.framework.testing.NbsTestSupport.find;
import static com.torsaza.framework.testing.NbsTestSupport.idle;
import static com.torsaza.framework.testing.NbsTestSupport.open;
import static com.torsaza.framework.testing.NbsTestSupport.read;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static com.torsaza.framework.testing.NbsTestSupport.titles;
import static com.torsaza.framework.testing.NbsTestSupport.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.AdjustFontPage;
import com.torsaza.framework.os.android.ui.page.BookStorePage;
import com.torsaza.framework.os.android.ui.page.FontSettingPage;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewLocalChapterPage;
import com.torsaza.framework.os.android.ui.uicontrols.BookList;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;
import com.torsaza.framework.os.android.ui.uicontrols.TabDialog;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;
import com.torsaza.framework.testing.NbsTestSupport;
import com.torsaza.framework.testing.NbsTestSupport.Result;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens and pages: the reader launch, the reader's settings pages, the file and chapter
 * choosers and the account screens, each through the code that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Gives each test a fresh folder that is deleted after it, so book and font paths never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Plain Activity used as the caller; its shadow records every activity that the code under
     * test starts from it.
     */
    private Activity host;
    private NBSServer server;
    /**
     * The NBSApi also stored in ApplicationInfo.nbsApi; the tests read the login state, user name
     * and token from it.
     */
    private NBSApi api;

    @Before
    public void setUp() throws Exception {
        // The account tests later read SMS codes back from this server through enterSmsCode.
        server = startServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The service is started with the host as context before the api is installed, and
        // tearDown stops it before resetting the server.
        ApplicationInfo.startService(host);
        api = new NBSApi();
        ApplicationInfo.nbsApi = api;
    }

    @After
    public void tearDown() {
        ApplicationInfo.stopService();
        reset(server); // also drops the api: its login token would refuse later tests' requests
    }

    /**
     * Writes the text as UTF-8 into a new file in the temporary folder; newFile throws if the name
     * already exists, so each call within one test needs its own name.
     */
    private File book(String name, String text) throws Exception {
        return Files.write(tmp.newFile(name).toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /**
     * openReader and the shelf both start TorsaZaApp for a result, with the file path and the book
     * id that the read history holds for that file.
     */
    @Test
    public void openReaderStartsTheReaderWithPathIdAndRequestCode() throws Exception {
        File txt = book("a.txt", "第一章 开始\n春眠不觉晓，处处闻啼鸟。\n第二章 继续\n夜来风雨声，花落知多少。\n");
        // A fresh history holds only this record, so the id 42 can come from nowhere else.
        ApplicationInfo.history = new ReadHistory();
        BookUrl rec = new BookUrl(txt.getAbsolutePath());
        rec.netBookId = 42;
        ApplicationInfo.history.add(rec);

        assertTrue(ApplicationInfo.openReader(host, txt.getAbsolutePath(), false));
        // getNextStartedActivityForResult removes the intent from the shadow's queue, so the next
        // call returns the next started activity.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(TorsaZaApp.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(102, started.requestCode);
        assertEquals(txt.getAbsolutePath(), started.intent.getStringExtra(TorsaZaApp.EXTRA_FILE_PATH));
        assertEquals(42L, started.intent.getLongExtra(TorsaZaApp.EXTRA_BOOK_ID, 0));

        // Opening the reader from the intent copies the id extra into ApplicationInfo.readBookId,
        // and the document resolves to the same path.
        TorsaZaApp reader = open(started.intent);
        assertEquals(42L, ApplicationInfo.readBookId);
        assertEquals(txt.getAbsolutePath(), viewer(reader).doc.getRealPath());

        // the shelf opens a book it lists as a file:// address
        new AllBookShelfRefactor(host).startReader("file://" + txt.getAbsolutePath(), 42);
        started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        assertEquals(42L, started.intent.getLongExtra(TorsaZaApp.EXTRA_BOOK_ID, 0));
        reader = open(started.intent);
        assertEquals(txt.getAbsolutePath(), viewer(reader).doc.getRealPath());

        // a local book never read before opens as a local book (id -1)
        File other = book("b.txt", "第一章\n正文\n");
        assertTrue(ApplicationInfo.openReader(host, other.getAbsolutePath(), false));
        started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(other.getAbsolutePath(), started.intent.getStringExtra(TorsaZaApp.EXTRA_FILE_PATH));
        assertEquals(-1L, started.intent.getLongExtra(TorsaZaApp.EXTRA_BOOK_ID, 0));
    }

    /**
     * The size set on the font page's SeekBar changes the viewer's setting, is written to storage,
     * and the dialog opens again on the tab last chosen.
     */
    @Test
    public void fontSizeChosenInTheReaderSettingsIsSaved() throws Exception {
        File txt = book("a.txt", "第一章 开始\n春眠不觉晓，处处闻啼鸟。\n");
        TorsaZaApp reader = read(host, txt.getAbsolutePath());
        AndroidKJViewer viewer = (AndroidKJViewer) viewer(reader);

        viewer.onCmd_Font();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof TabDialog && dlg.isShowing());
        AdjustFontPage page = find(dlg.getWindow().getDecorView(), AdjustFontPage.class);
        SeekBar size = find(page, SeekBar.class);
        // The bar's progress counts from MIN_FONT_SIZE: a current size of 20 gives newSize 23 and
        // progress 23 minus MIN_FONT_SIZE.
        int newSize = viewer.setting.txtTheme.font.size + 3;
        size.setProgress(newSize - ViewerSetting.Constant.MIN_FONT_SIZE);
        // setProgress does not call onStopTrackingTouch, so the test calls it to mimic the finger
        // lifting; the assertion below shows the size is applied by then.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertEquals(newSize, viewer.setting.txtTheme.font.size);

        // the font dialog opens again on the tab chosen last
        assertFalse(page.isShown());
        NbsTestSupport.withText(dlg.getWindow().getDecorView(), reader.getString(R.string.theme_title_font)).performClick();
        assertTrue(page.isShown());
        dlg.dismiss();
        // A new dialog instance is built, and its font page shows at once because that tab was the
        // last one chosen.
        viewer.onCmd_Font();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dlg && find(again.getWindow().getDecorView(), AdjustFontPage.class).isShown());

        // Restarting StorageService and loading into a fresh ViewerSetting proves the size was
        // written to storage and not only kept in memory.
        StorageService.stopService();
        ViewerSetting loaded = new ViewerSetting();
        assertTrue(StorageService.startService(host).loadSetting(loaded));
        assertEquals(newSize, loaded.txtTheme.font.size);
    }

    /**
     * The font page starts OpenFileActivity for a result; the chooser lists the .ttf file but not
     * the .txt file, and the picked file's path becomes the font name.
     */
    @Test
    public void fontFileChosenInTheFontPageBecomesTheReadersFont() throws Exception {
        File txt = book("a.txt", "第一章 开始\n春眠不觉晓，处处闻啼鸟。\n");
        TorsaZaApp reader = read(host, txt.getAbsolutePath());
        AndroidKJViewer viewer = (AndroidKJViewer) viewer(reader);
        File sd = Environment.getExternalStorageDirectory();
        File ttf = new File(sd, "kai.ttf");
        // createNewFile returns true only if the file did not exist, so the chooser cannot see a
        // leftover file.
        assertTrue(ttf.createNewFile());
        // A non-font file in the same directory checks that the chooser filters by type.
        new File(sd, "book.txt").createNewFile();

        viewer.onCmd_Font();
        Dialog dlg = ShadowDialog.getLatestDialog();
        // The local withText with a View argument returns null when nothing matches, and the click
        // then fails the test with a NullPointerException.
        withText(dlg.getWindow().getDecorView(), "选择字体文件(TTF)").performClick();
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(FontSettingPage.REQUEST_CHOOSE_FONT, started.requestCode);
        OpenFileActivity chooser = Robolectric.buildActivity(OpenFileActivity.class, started.intent)
                .setup().get();
        // Gives the chooser time to list the directory before its list is read.
        idle(300);
        BookList files = find(chooser.getWindow().getDecorView(), FileList.class).getBookList();
        List<String> titles = titles(files);
        assertFalse(titles.toString(), titles.contains("book.txt"));
        ListView list = (ListView) files.getListView().getRefreshableView();
        // Item positions count the list's header rows, so with one header and kai.ttf at title
        // index 0 the click goes to position 1.
        int pos = list.getHeaderViewsCount() + titles.indexOf("kai.ttf");
        list.performItemClick(list, pos, pos);

        // Passes the chooser's result code and intent to the reader as if it had returned to it.
        shadowOf(reader).receiveResult(started.intent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        assertEquals(TextFont.FONT_FILE_PREFIX + ttf.getAbsolutePath(), viewer.setting.txtTheme.font.name);
    }

    /**
     * The chapter screen lists the chapters found in the text; a bookmark deleted on its other tab
     * stays deleted, and the chosen chapter moves the reader.
     */
    @Test
    public void chapterChosenInTheChapterListMovesTheReader() throws Exception {
        File txt = book("a.txt", "第一章 开始\n春眠不觉晓，处处闻啼鸟。\n第二章 继续\n夜来风雨声，花落知多少。\n");
        TorsaZaApp reader = read(host, txt.getAbsolutePath());
        KJViewer viewer = viewer(reader);
        // The delimiters '第' and '章' match the two headings in a.txt, so exactly two chapters are
        // found.
        ArrayList<BookmarkWithContent> chapters = KJViewer.findAllChapter(StorageService.instance(),
                txt.getAbsolutePath(), '第', '章');
        assertEquals(2, chapters.size());
        // Handing the chapters to the document gives the chapter screen something to list.
        viewer.doc.setChapters(chapters);
        ((AndroidKJViewer) viewer).onCmd_AddBookmark();
        assertEquals(1, viewer.doc.getBookmarks().size());

        ((AndroidKJViewer) viewer).onCmd_ShowChapter();
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(111, started.requestCode);
        ChapterAcitvity chapterScreen = Robolectric.buildActivity(ChapterAcitvity.class, started.intent)
                .setup().get();
        NewLocalChapterPage page = find(chapterScreen.getWindow().getDecorView(), NewLocalChapterPage.class);
        // the bookmark deleted on the 书签 tab before the chapter is chosen stays deleted
        ViewGroup panel = (ViewGroup) page.getParent();
        ViewGroup tabBar = (ViewGroup) ((ViewGroup) panel.getParent()).getChildAt(0);
        tabBar.getChildAt(1).performClick();
        // After the tab switch, the panel's first child is the bookmark list.
        ListView marks = (ListView) panel.getChildAt(0);
        // A long press on the first row asks for confirmation, and the positive button deletes the
        // bookmark.
        marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        tabBar.getChildAt(0).performClick();
        ListView list = find(page, ListView.class);
        // Index 1 is the second chapter, shifted by the header rows as in the chooser.
        int second = list.getHeaderViewsCount() + 1;
        list.performItemClick(list, second, second);
        // Choosing a chapter finishes the screen with RESULT_OK and puts the chosen bookmark in
        // OUTPUT_PARAM_CHOOSE.
        assertTrue(chapterScreen.isFinishing());
        ShadowActivity result = shadowOf(chapterScreen);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        BookmarkWithContent chosen = (BookmarkWithContent) result.getResultIntent()
                .getSerializableExtra(ChapterAcitvity.OUTPUT_PARAM_CHOOSE);
        assertEquals(chapters.get(1).txtPos, chosen.txtPos);

        shadowOf(reader).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        // Delivering the result moves the document to the chapter's text position, and the empty
        // list shows the deletion survived the result.
        assertEquals(chapters.get(1).txtPos, viewer.doc.getCurPos());
        assertTrue(viewer.doc.getBookmarks().isEmpty());

        // back without choosing: nothing is returned
        chapterScreen = Robolectric.buildActivity(ChapterAcitvity.class, started.intent).setup().get();
        chapterScreen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chapterScreen).getResultCode());
    }

    /** The store opened by the sibling app (a store address to view): back, the key or the caption's, closes it. */
    @Test
    public void storeOpenedFromTheSiblingAppClosesOnBack() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wap.readerstore.example/Activity/Index.chtml"));
        OnlineBookStoreActivity store = Robolectric.buildActivity(OnlineBookStoreActivity.class, view).setup().get();
        // The hardware back key reaches the store through dispatchKeyEvent and finishes it.
        store.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(store.isFinishing());
        // A second store is built because the first one is already finishing; this one closes
        // through the caption's back button.
        store = Robolectric.buildActivity(OnlineBookStoreActivity.class, view).setup().get();
        store.findViewById(R.id.back).performClick();
        assertTrue(store.isFinishing());
    }

    /** The first button or edit box under v showing or hinting text. */
    private static TextView withText(View v, String text) {
        // Only buttons and edit boxes match, so plain labels with the same text are skipped; the
        // hint is compared too, which finds empty input fields by their placeholder.
        if (v instanceof Button || v instanceof EditText) {
            TextView tv = (TextView) v;
            if (text.equals(String.valueOf(tv.getText())) || text.equals(String.valueOf(tv.getHint()))) {
                return tv;
            }
        }
        // The search is depth first in child order, so the first match in that order wins.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = withText(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        // Null when neither this view nor any descendant matches.
        return null;
    }

    /**
     * Asserts a match so that a missing label fails with its text in the message instead of a
     * NullPointerException.
     */
    private static TextView withText(Activity a, String text) {
        TextView tv = withText(a.getWindow().getDecorView(), text);
        assertNotNull("no view with " + text, tv);
        return tv;
    }

    /** Asks for an SMS code on an account screen and types in the code the server made. */
    private void enterSmsCode(Activity screen, final String phone) throws Exception {
        withText(screen, "获取验证码").performClick();
        // Polls until the server holds a code for this number, which shows the request reached it.
        await("no SMS code was asked for", () -> server.getSmsCode(phone) != null);
        // The code box is found by its hint and gets the code read back from the server.
        withText(screen, "短信验证码").setText(server.getSmsCode(phone));
    }

    /** Registers phone from the login screen that ChargeCenter opens; returns that screen's intent. */
    private Intent registerThroughScreens(final String phone, String password) throws Exception {
        ChargeCenter.userLogin(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The request code the test expects from ChargeCenter.userLogin for the login screen.
        assertEquals(21147, started.requestCode);
        UserInfoEditActivity edit = Robolectric.buildActivity(UserInfoEditActivity.class, started.intent)
                .setup().get();
        withText(edit, "手机号注册").performClick();
        // The register screen is started with a plain startActivity, so it is taken from
        // getNextStartedActivity.
        UserOSActivity register = Robolectric.buildActivity(UserOSActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        withText(register, "手机号").setText(phone);
        withText(register, "密码(至少6位)").setText(password);
        enterSmsCode(register, phone);
        withText(register, "注册").performClick();
        await("the registration did not log in", () -> api.isAccountLogin() && phone.equals(api.getUserName()));
        assertTrue(register.isFinishing());
        // The login screen's intent is returned so that tests can rebuild that screen later.
        return started.intent;
    }

    /**
     * A registered account's profile is stored; a wrong password leaves the session and token as
     * they were, and the right one logs in again and reports RESULT_USER_CHANGED.
     */
    @Test
    public void registerByMobileThenLoginRefusesWrongPassword() throws Exception {
        final String phone = "13800000001";
        Intent loginIntent = registerThroughScreens(phone, "secret1");
        // the new account's profile is fetched and kept
        await("the profile was not stored", () -> {
            NBSUserInfo stored = new NBSUserInfo();
            stored.name = phone;
            return StorageService.instance().loadUserProfile(stored);
        });
        final String registeredToken = api.getToken();

        // the login form refuses a wrong password and stays open
        final UserInfoEditActivity edit = Robolectric.buildActivity(UserInfoEditActivity.class, loginIntent)
                .setup().get();
        // The switch-account button brings up the form for entering another account and password.
        withText(edit, "切换账号").performClick();
        withText(edit, "手机号或账号").setText(phone);
        withText(edit, "密码").setText("wrong1");
        // Clears earlier toasts so that the await below waits for the answer to this login.
        ShadowToast.reset();
        withText(edit, "登录").performClick();
        await("the wrong password was not answered", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // An unchanged token shows the refused login left the registered session in place.
        assertEquals(registeredToken, api.getToken());

        // the right one logs in, and the screen tells its caller that the user changed
        withText(edit, "密码").setText("secret1");
        withText(edit, "登录").performClick();
        await("the login did not finish", () -> edit.isFinishing());
        // A successful login issues a new token.
        assertFalse(registeredToken.equals(api.getToken()));
        assertEquals(UserInfoEditActivity.RESULT_USER_CHANGED, shadowOf(edit).getResultCode());
    }

    /**
     * The code check on the find screen leads to the reset screen, and the new password logs in
     * and is stored.
     */
    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        final String phone = "13800000002";
        Intent loginIntent = registerThroughScreens(phone, "secret1");
        UserInfoEditActivity edit = Robolectric.buildActivity(UserInfoEditActivity.class, loginIntent)
                .setup().get();
        withText(edit, "切换账号").performClick();
        withText(edit, "忘记密码").performClick();
        final UserOSActivity find = Robolectric.buildActivity(UserOSActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        withText(find, "手机号").setText(phone);
        enterSmsCode(find, phone);
        withText(find, "下一步").performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        await("the code was not checked", () -> {
            Intent next = shadowOf(find).peekNextStartedActivity();
            return next != null && UserResetPwdActivity.class.getName().equals(next.getComponent().getClassName());
        });
        UserResetPwdActivity reset = Robolectric.buildActivity(UserResetPwdActivity.class,
                shadowOf(find).getNextStartedActivity()).setup().get();
        withText(reset, "新密码(至少6位)").setText("secret2");
        withText(reset, "再输入一次").setText("secret2");
        // The token before the reset; a different one afterwards shows the new password logged in.
        final String before = api.getToken();
        withText(reset, "确定").performClick();
        await("the new password did not log in", () -> !before.equals(api.getToken()));
        assertTrue(api.isAccountLogin());
        assertEquals(phone, api.getUserName());
        // The stored login info holds the new password after the reset.
        assertEquals("secret2", StorageService.instance().loadNBSLoginInfo().password);
    }

    /**
     * ChargeCenter.ChangePassword opens the change screen; a wrong old password is refused with a
     * toast and the screen stays open, the right one changes and stores the password.
     */
    @Test
    public void passwordIsChangedOnlyWithTheOldOne() throws Exception {
        registerThroughScreens("13800000003", "secret1");
        new ChargeCenter(host).ChangePassword();
        final UserOSActivity change = Robolectric.buildActivity(UserOSActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        withText(change, "原密码").setText("wrong1");
        withText(change, "新密码(至少6位)").setText("secret3");
        // Clears earlier toasts so that the await sees only this answer.
        ShadowToast.reset();
        withText(change, "确定修改").performClick();
        await("the wrong old password was not answered", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());

        withText(change, "原密码").setText("secret1");
        withText(change, "确定修改").performClick();
        await("the password was not changed", () -> change.isFinishing());
        // The stored login info holds the new password once the screen has finished.
        assertEquals("secret3", StorageService.instance().loadNBSLoginInfo().password);
    }

    /** Log in, log out from the user centre's page back to a device user, and log in again. */
    @Test
    public void logoutFromUserCentreGoesBackToDeviceUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device id plus every permission the app requests let Home2Activity perform the device
        // login.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000041");
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        await("the device login", () -> api.isDeviceLogin());
        final String phone = "13800000004";
        Intent loginIntent = registerThroughScreens(phone, "secret1");
        String accountToken = api.getToken();

        // bookStorePage is a private field of Home2Activity, so it is read by reflection to reach
        // the user centre's WebView.
        Field field = Home2Activity.class.getDeclaredField("bookStorePage");
        field.setAccessible(true);
        final WebView centre = ((WapView) ((BookStorePage) field.get(home)).getWapPage(BookStorePage.PAGE_USER))
                .getWebView();
        // The loaded address containing lw=ul is what the test takes as the account's user centre.
        await("the user centre of the account", () -> String.valueOf(shadowOf(centre).getLastLoadedUrl())
                .contains("lw=ul"));
        ((JSCatch) shadowOf(centre).getJavascriptInterface("tkr")).UserLoginOut();
        // the device that the server signs the account out to (a mobile registration names none)
        await("back to a device user", () -> api.isDeviceLogin() && !phone.equals(api.getUserName()));
        // The stored login info switches to device mode with the device user's name and no
        // password.
        NBSLoginInfo stored = StorageService.instance().loadNBSLoginInfo();
        assertTrue(stored.isDeviceLoginMode);
        assertEquals(api.getUserName(), stored.userName);
        assertNull(stored.password);
        // the server ended the account's session
        Result again = new Result();
        // A fresh NBSApi tries to log in with the old account token, and the error code -1 shows
        // the server ended that session.
        new NBSApi().userLogin(host, accountToken, again);
        assertEquals(-1, again.await().error.errCode);
        // the user centre shows the device user
        await("the user centre of the device user", () -> String.valueOf(shadowOf(centre).getLastLoadedUrl())
                .contains("lw=dl"));

        // The login screen is rebuilt from the intent kept by registerThroughScreens to log in as
        // the account again.
        UserInfoEditActivity edit = Robolectric.buildActivity(UserInfoEditActivity.class, loginIntent).setup().get();
        withText(edit, "手机号或账号").setText(phone);
        withText(edit, "密码").setText("secret1");
        withText(edit, "登录").performClick();
        await("logged in again", () -> api.isAccountLogin() && phone.equals(api.getUserName()));
    }
}
