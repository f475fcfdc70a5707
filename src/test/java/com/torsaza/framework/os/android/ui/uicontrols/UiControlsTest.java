/*
 * Robolectric tests that build the home screen, the file browser and a bare activity, then drive
 * them with clicks, key events and touch events. After each step they check pager pages, tab
 * selection, list rows, files on disk and cover bitmaps. Work that the screens post to the paused
 * main looper only runs when a test calls idle or idles the looper itself. The helpers row, click,
 * menu, itemMenu and answer turn an item index into the ListView position or dialog widget that
 * the code under test reads. Static state in ApplicationInfo and NBSConstant is restored in
 * tearDown after every test.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import static com.torsaza.framework.testing.NbsTestSupport.find;
import static com.torsaza.framework.testing.NbsTestSupport.reset;
import static com.torsaza.framework.testing.NbsTestSupport.startServer;
import static com.torsaza.framework.testing.NbsTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.hd.Home2Activity;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ActionBarPopMenuImage;
import com.torsaza.framework.os.android.ui.uicontrols.widget.PopMenu;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ViewPager;
import com.torsaza.framework.os.android.ui.view.GDTShowDialog;

import nbs.server.NBSServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen's tab bar, pager and back key, the file browser (FileList in OpenFileActivity,
 * its rows filled by BookList from a ListDataModel, its menus and dialogs) and covers loaded over
 * HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class UiControlsTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the books folders of
     * different tests never see each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance per test, so this holds the setting as it was before the test;
     * the back-key test may replace a null setting with a new ViewerSetting.
     */
    private final ViewerSetting setting = ApplicationInfo.setting;

    @After
    public void tearDown() {
        // The statics are reset after every test, whether or not it passed, because a failed test
        // would otherwise leave them for the next one.
        ApplicationInfo.stopService();
        ApplicationInfo.setting = setting;
        ApplicationInfo.nbsApi = null; // logged in by Home2Activity against this test's server
        NBSConstant.setServer(null);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then, so work
        // posted with a delay (like the folder opening 100 ms after setup) actually runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MotionEvent down() {
        // Each call obtains a new ACTION_DOWN at (10, 10), with down time and event time both now
        // and no meta state, so no event is reused between the calls below.
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    @Test
    public void homeTabBarItemsHaveConsecutiveIdsAndSwitchThePagerBothWays() {
        // The permissions are granted before setup so that they are in place when Home2Activity's
        // creation runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE);
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        IconToolbar toolbar = home.findViewById(R.id.txt_toolbar);
        ViewPager pager = home.findViewById(R.id.view_flipper);

        // Items get toolbar_item1 + index; the five reserved ids must stay consecutive.
        assertEquals(Arrays.asList(R.id.toolbar_item1 + 1, R.id.toolbar_item1 + 2, R.id.toolbar_item1 + 3,
                R.id.toolbar_item1 + 4), Arrays.asList(R.id.toolbar_item2, R.id.toolbar_item3,
                R.id.toolbar_item4, R.id.toolbar_item5));
        // Only three of the five reserved ids are used by the shelf, book store and user-center
        // tabs.
        assertEquals(3, toolbar.getChildCount());
        for (int i = 0; i < 3; i++) {
            // Child i carries toolbar_item1 + i, for example child 2 has toolbar_item1 + 2, which
            // is the id the following click looks up.
            assertEquals(R.id.toolbar_item1 + i, toolbar.getChildAt(i).getId());
        }
        assertEquals(0, pager.getCurrentItem());
        assertTrue(toolbar.getChildAt(0).isSelected());

        // A tap on the user-center item reaches Home2Activity's OnToolbarItemClickListener.
        home.findViewById(R.id.toolbar_item1 + 2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(toolbar.getChildAt(2).isSelected());
        assertFalse(toolbar.getChildAt(0).isSelected());

        // A page change of the pager itself marks its tab.
        pager.setCurrentItem(1, false);
        assertTrue(toolbar.getChildAt(1).isSelected());
        assertFalse(toolbar.getChildAt(2).isSelected());

        // On a book store page touches belong to the web page; on the shelf the pager takes them.
        assertFalse(pager.onInterceptTouchEvent(down()));
        assertFalse(pager.onTouchEvent(down()));
        home.findViewById(R.id.toolbar_item1).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(pager.onTouchEvent(down()));
    }

    private File make(File dir, String name, int size) throws Exception {
        // The file is filled with size zero bytes, so its length equals size; a.txt written with
        // 30 is later shown as "30B".
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    private OpenFileActivity openFiles(File dir) {
        // The browser opens dir, sorts rows by name and filters them by the file-mode format
        // filter.
        Intent intent = new Intent().putExtras(OpenFileActivity.createInputParam(dir.getAbsolutePath(),
                FileList.SORT_BY_NAME, OpenFileActivity.getFileFormatFilter(OpenFileActivity.FILE_MODE),
                OpenFileActivity.FILE_MODE));
        OpenFileActivity activity = Robolectric.buildActivity(OpenFileActivity.class, intent).setup().get();
        idle(150); // the list opens its folder 100 ms after the screen is built
        return activity;
    }

    private static List<String> rows(FileList list) {
        return titles(list.getBookList());
    }

    private static ListView listView(FileList list) {
        // getRefreshableView returns the ListView inside the pull-to-refresh wrapper that BookList
        // holds.
        return (ListView) list.getBookList().getListView().getRefreshableView();
    }

    /** The row view that BookList builds for item index. */
    private static View row(FileList list, int index) {
        ListView lv = listView(list);
        // Adapter positions count header views first, so item index maps to headers + index; with
        // h headers, item 2 is position h + 2.
        return lv.getAdapter().getView(lv.getHeaderViewsCount() + index, null, lv);
    }

    private static void click(FileList list, int index) {
        ListView lv = listView(list);
        // The id argument is the item index, matching the index passed to row.
        lv.performItemClick(row(list, index), lv.getHeaderViewsCount() + index, index);
    }

    @Test
    public void fileBrowserShowsFoldersAndBookFilesAndNavigatesFolders() throws Exception {
        File dir = tmp.newFolder("books");
        File sub = new File(dir, "sub");
        assertTrue(sub.mkdir());
        make(sub, "n.txt", 1);
        make(dir, "a.txt", 30);
        make(dir, "b.Txt", 5);
        make(dir, "c.log", 10);
        make(dir, "x.jpg", 20);
        make(dir, "d.pdf", 7);   // for the PDF plugin
        make(dir, "f.doc", 7);   // no reader for these: hidden
        make(dir, ".h.txt", 7);

        OpenFileActivity activity = openFiles(dir);
        FileList list = activity.findViewById(R.id.file_list);
        TextView tip = activity.findViewById(R.id.tip);
        // The parent entry comes first, then folders, then files by name; b.Txt shows so
        // extensions match without case, while .h.txt and f.doc are left out.
        assertEquals(Arrays.asList("..", "sub", "a.txt", "b.Txt", "c.log", "d.pdf", "x.jpg"), rows(list));
        assertEquals(dir.getAbsolutePath(), tip.getText().toString());
        // Rows as BookList fills them: a folder has no detail panel, a file shows its size.
        View folderRow = row(list, 1);
        assertEquals("sub", ((TextView) folderRow.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, folderRow.findViewById(R.id.detail_panel).getVisibility());
        View fileRow = row(list, 2);
        assertEquals(View.VISIBLE, fileRow.findViewById(R.id.detail_panel).getVisibility());
        assertEquals("30B", ((TextView) fileRow.findViewById(R.id.detail)).getText().toString());

        // Index 1 is the folder sub; clicking it lists sub, whose only file is n.txt.
        click(list, 1);
        assertEquals(Arrays.asList("..", "n.txt"), rows(list));
        assertEquals(sub.getAbsolutePath(), tip.getText().toString());
        // Index 0, "..", goes back to the parent and lists the books folder again.
        click(list, 0);
        assertEquals(dir.getAbsolutePath(), tip.getText().toString());
        assertEquals("sub", rows(list).get(1));

        // Picking a file closes the browser with its path.
        click(list, 6);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(dir, "x.jpg").getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra(OpenFileActivity.OUTPUT_PARAM_PATH));
    }

    /** Taps item which of the title bar's menu button, in the pop-up menu it opens. */
    private static void menu(OpenFileActivity activity, int which) {
        // The title bar's menu button is found by class in the decor view; the click shows a
        // PopMenu, which ShadowDialog reports as the latest dialog.
        find(activity.getWindow().getDecorView(), ActionBarPopMenuImage.class).performClick();
        PopMenu popup = (PopMenu) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ListView items = find(popup.getWindow().getDecorView(), ListView.class);
        // The item view is built from the popup's own adapter, so which counts from the menu's
        // first item.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        assertFalse(popup.isShowing());
        idle(100);
    }

    /** Long-presses row index and taps the item menu's button (rename or delete). */
    private static void itemMenu(FileList list, int index, int button) {
        ListView lv = listView(list);
        ViewGroup row = (ViewGroup) row(list, index);
        // The long-click listener is called directly with the row built by row, and the button is
        // then looked up in that same row view, so the item menu must be put into the row passed
        // in.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, lv.getHeaderViewsCount() + index, index);
        View b = row.findViewById(button);
        assertNotNull("item menu not shown in the row", b);
        b.performClick();
        // A full second is idled so that any delayed work started by the button has run before the
        // caller checks files and rows.
        idle(1000);
    }

    private static void answer(String text) {
        android.app.AlertDialog dlg = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText entry = dlg.findViewById(R.id.text_entry);
        entry.setText(text);
        // Pressing the positive button submits the entered text, and the idle lets the list
        // refresh before rows are read.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void fileBrowserMenusSortCreateRenameAndDelete() throws Exception {
        File dir = tmp.newFolder("books");
        assertTrue(new File(dir, "sub").mkdir());
        make(dir, "a.txt", 30);
        make(dir, "b.txt", 5);
        make(dir, "c.txt", 10);
        OpenFileActivity activity = openFiles(dir);
        FileList list = activity.findViewById(R.id.file_list);

        // Menu item 6 sorts files by size, largest first: a.txt 30, c.txt 10, b.txt 5, with the
        // folder kept ahead of them.
        menu(activity, 6); // sort by size, largest first
        assertEquals(Arrays.asList("..", "sub", "a.txt", "c.txt", "b.txt"), rows(list));

        menu(activity, 0); // new folder
        answer("new");
        assertTrue(new File(dir, "new").isDirectory());
        // The new folder joins the folders ahead of the files, before sub.
        assertEquals(Arrays.asList("..", "new", "sub", "a.txt", "c.txt", "b.txt"), rows(list));

        // The rename dialog offers the name without its extension and keeps the extension; one left
        // with Back (c.txt's) is not offered again for the next file.
        itemMenu(list, 4, R.id.btn_rename);
        ShadowDialog.getLatestDialog().onBackPressed();
        itemMenu(list, 3, R.id.btn_rename);
        EditText entry = ShadowDialog.getLatestDialog().findViewById(R.id.text_entry);
        // For a.txt the entry shows "a", and answering "story" produces story.txt.
        assertEquals("a", entry.getText().toString());
        answer("story");
        assertTrue(new File(dir, "story.txt").isFile());
        assertEquals(Arrays.asList("..", "new", "sub", "story.txt", "c.txt", "b.txt"), rows(list));

        // Index 4 is now c.txt again; the delete removes it from disk and from the rows.
        itemMenu(list, 4, R.id.btn_delete);
        assertFalse(new File(dir, "c.txt").exists());
        assertEquals(Arrays.asList("..", "new", "sub", "story.txt", "b.txt"), rows(list));
    }

    private static int awaitCoverWidth(WebImageView cover) throws InterruptedException {
        // Covers load off the main thread, so the loop waits on a wall-clock deadline of 10 s,
        // idling the looper each turn to run posted results and sleeping 10 ms between turns; a
        // timeout returns -1 so the caller's assertion fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable d = cover.getDrawable();
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                return ((BitmapDrawable) d).getBitmap().getWidth();
            }
            Thread.sleep(10);
        }
        return -1;
    }

    /** Search results: the row that BookList fills from the ListDataModel, the cover by its url. */
    private static View searchRow(Activity activity, ListItem item) {
        // A BookList built on its own in the activity, holding a single-item model filled in the
        // search style, gives the same row view a search result would.
        BookList list = new BookList(activity);
        ListDataModel model = new ListDataModel();
        model.add(item);
        list.initDataModel(model);
        list.fill(BookList.SearchBookSytle);
        ListView lv = (ListView) list.getListView().getRefreshableView();
        return lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
    }

    @Test
    public void bookListCoversLoadOverHttpOnceThenComeFromTheDiskCache() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NBSServer server = startServer();
        String url = "http://rm2.readerstore.example/cover/1253527.png";
        File cacheDir = new File(activity.getCacheDir(), "imgcache");
        try {
            ListItem item = new ListItem("demo", "title", null, "detail", false, 0, null);
            item.coverUrl = url;
            // This first load runs while the NBSServer is up.
            View row = searchRow(activity, item);
            assertEquals("title", ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(90, awaitCoverWidth((WebImageView) row.findViewById(R.id.cover)));
            // Exactly one file in imgcache shows that the fetched cover was written to disk once.
            assertEquals(1, cacheDir.list().length);
        } finally {
            server.stop();
        }
        // With the server gone and memory freed, the cover still comes, from the disk file.
        DiskImgSoftRefMap.getInstance().free();
        // A default ListItem with only coverUrl set is enough for the cover to load.
        ListItem item = new ListItem();
        item.coverUrl = url;
        assertEquals(90, awaitCoverWidth((WebImageView) searchRow(activity, item).findViewById(R.id.cover)));
    }

    @Test
    public void homeBackKeyPagesBackToTheShelfThenOffersQuitWithTheShelfAdvert() throws Exception {
        NBSServer server = startServer();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.READ_PHONE_STATE);
            Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
            // The shelf advert is fetched in the background, so the loop waits up to 10 s of
            // wall-clock time, idling the looper and sleeping 10 ms each turn.
            long end = System.currentTimeMillis() + 10000;
            while (AdverInfoManager.getInstance().getAdvertInfoByType(AdverInfoManager.POSITION_BOOKSHELF) == null
                    && System.currentTimeMillis() < end) {
                idle(10);
                Thread.sleep(10);
            }
            assertNotNull("shelf advert not loaded",
                    AdverInfoManager.getInstance().getAdvertInfoByType(AdverInfoManager.POSITION_BOOKSHELF));
            ViewPager pager = home.findViewById(R.id.view_flipper);
            IconToolbar toolbar = home.findViewById(R.id.txt_toolbar);
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

            // From tab 2, the first Back goes to page 0 and marks the shelf tab, without asking to
            // quit.
            home.findViewById(R.id.toolbar_item1 + 2).performClick();
            home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertEquals(0, pager.getCurrentItem());
            assertTrue(toolbar.getChildAt(0).isSelected());

            if (ApplicationInfo.setting == null) {
                ApplicationInfo.setting = new ViewerSetting(); // as the launcher leaves it
            }
            // On the shelf, Back shows the quit dialog, a GDTShowDialog carrying the shelf
            // advert's banner.
            home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            Dialog quit = ShadowDialog.getLatestDialog();
            assertTrue(quit instanceof GDTShowDialog);
            View banner = quit.findViewById(R.id.banner_view);
            // The banner is four fifths of the screen width with integer division; for example, a
            // 480 px screen gives 384.
            assertEquals(home.getResources().getDisplayMetrics().widthPixels * 4 / 5, banner.getLayoutParams().width);
            // Cancel closes the dialog and leaves the home screen running.
            quit.findViewById(R.id.btn_cancel).performClick();
            assertFalse(quit.isShowing());
            assertFalse(home.isFinishing());

            // The third Back shows the quit dialog again, and confirm finishes the activity.
            home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
            assertTrue(home.isFinishing());
        } finally {
            reset(server); // its start (shelf sync, screens) must not reach later tests
        }
    }
}
