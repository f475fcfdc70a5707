/*
 * Each test writes data through the StorageService started in setUp, stops and starts the service,
 * and reads the data back, so what is asserted must have been stored. The reading history,
 * per-user cloud shelf records and user themes are covered in turn. tearDown stops the storage and
 * clears ApplicationInfo.cloudHistory so no test sees another's shelf.
 */
package com.torsaza.framework.os.android.ui.main.config;

import static com.torsaza.framework.testing.NbsTestSupport.startStorage;
import static com.torsaza.framework.testing.NbsTestSupport.stopStorage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.model.ApplicationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * StorageService: the reading history, the cloud shelf records and a user theme, each written,
 * the service restarted, and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceTest {
    /**
     * The context from startStorage is kept because restart needs it to start the service again.
     */
    private Context context;

    @Before
    public void setUp() {
        context = startStorage();
    }

    @After
    public void tearDown() {
        stopStorage();
        ApplicationInfo.cloudHistory = null;
    }

    /**
     * The returned service is the one used afterwards, so every read follows a full stop and
     * start.
     */
    private StorageService restart() {
        StorageService.stopService();
        return StorageService.startService(context);
    }

    private static BookUrl record(String url, long pos, String content) {
        BookUrl u = new BookUrl(url);
        // Every record carries the percent 12.5 and its own position and content, so a record read
        // back can be told from the others.
        u.lastReadBmc = new BookmarkWithContent(pos, 12.5f, content);
        u.initTime();
        return u;
    }

    @Test
    public void readingHistoryKeepsTheLastPositionOfEachFile() {
        StorageService sto = StorageService.instance();
        ReadHistory rh = new ReadHistory();
        rh.add(record("/sdcard/books/甲.txt", 1200, "甲的开头"));
        // The '|' separates the archive from the inner file, which getFileLastPath later resolves
        // from the archive path alone.
        rh.add(record("/sdcard/books/乙.zip|第二卷/乙.txt", 77, "乙的内容"));
        assertTrue(sto.saveReadHistory(rh));

        // a later position of an opened file updates its record without a second history entry
        sto.savetempReadMark(record("/sdcard/books/甲.txt", 5400, "甲的后文"));

        sto = restart();
        ReadHistory read = sto.loadReadHistory();
        // Two records, not three, show that the later temporary mark replaced the first file's
        // record instead of adding one.
        assertEquals(2, read.size());
        BookUrl a = read.find(new BookUrl("/sdcard/books/甲.txt"));
        assertNotNull(a);
        assertTrue(a.isValid());
        assertEquals(5400, a.lastReadBmc.txtPos);
        assertEquals("甲的后文", a.lastReadBmc.content);
        BookUrl b = read.find(new BookUrl("/sdcard/books/乙.zip|第二卷/乙.txt"));
        assertNotNull(b);
        assertEquals(77, b.lastReadBmc.txtPos);
        // The percent is a float, so it is compared within a tolerance of 0.001.
        assertEquals(12.5f, b.lastReadBmc.percent, 0.001f);

        assertEquals(5400, sto.loadFileLastBookmark("/sdcard/books/甲.txt").txtPos);
        // a composite book reopens at the inner file last read
        assertEquals("/sdcard/books/乙.zip|第二卷/乙.txt", sto.getFileLastPath("/sdcard/books/乙.zip"));

        // Deleting the first record must survive a restart and leave only the archive's record.
        assertTrue(sto.deleteReadHistory(Collections.singletonList(a)));
        read = restart().loadReadHistory();
        assertEquals(1, read.size());
        assertNull(read.find(new BookUrl("/sdcard/books/甲.txt")));
    }

    @Test
    public void cloudShelfRecordsAreKeptPerUser() {
        StorageService sto = StorageService.instance();
        // A fresh cloud history is set for the test; tearDown sets it back to null.
        ApplicationInfo.cloudHistory = new ReadHistory();
        BookNetMark mark = new BookNetMark();
        mark.book_identity = 1253527;
        mark.book_name = "星河旅人";
        mark.oid = "2";
        mark.vct = "4";
        mark.cprs = 1;
        mark.front_image_url = "http://127.0.0.1/cover.jpg";
        mark.last_read_position = 321;
        mark.last_read_percent = 40f;
        mark.last_read_content = "领航员许岚";
        mark.last_read_time = "2026-12-01 10:00:00";
        // creatBookUrl fills mark.Url, whose url the stored shelf record must equal.
        mark.creatBookUrl();
        sto.addBookToCloudSheets("reader1", mark, false);

        sto = restart();
        ReadHistory shelf = sto.loadCloudReadHistory("reader1");
        assertEquals(1, shelf.size());
        BookUrl u = shelf.get(0);
        assertEquals(1253527, u.netBookId);
        assertEquals(mark.Url.url, u.url);
        assertEquals(321, u.lastReadBmc.txtPos);
        assertEquals("4", u.vct);
        assertEquals(1, u.cprs);
        // The record was added for reader1 only, so reader2's shelf must be empty.
        assertEquals(0, sto.loadCloudReadHistory("reader2").size());

        BookNetMark read = sto.getBookNetMark("reader1", 1253527);
        assertNotNull(read);
        assertEquals("星河旅人", read.book_name);
        assertEquals("http://127.0.0.1/cover.jpg", read.front_image_url);
        assertEquals("2", read.oid);

        // Deleting the single book must leave reader1's shelf empty after a restart.
        assertTrue(sto.deletCloudBookShelfOneBook("reader1", u));
        assertEquals(0, restart().loadCloudReadHistory("reader1").size());
    }

    @Test
    public void userThemeKeepsItsMarginsAndFont() {
        Theme t = new Theme();
        // Four different padding values make any swap of sides fail one of the checks below.
        t.padding = new Rect(11, 22, 33, 44);
        t.font.size = 29;
        t.bkg.bkColor = 0xff0a0b0c;
        StorageService.instance().saveUserTheme(t);
        // Saving assigns the theme a positive id, which the themes loaded after the restart must
        // carry.
        assertTrue(t.id > 0);

        List<Theme> themes = restart().loadAllUserThemes();
        assertEquals(1, themes.size());
        Theme r = themes.get(0);
        assertEquals(t.id, r.id);
        assertEquals(29, r.font.size);
        assertEquals(0xff0a0b0c, r.bkg.bkColor);
        assertEquals(11, r.padding.left);
        assertEquals(22, r.padding.top);
        assertEquals(33, r.padding.right);
        assertEquals(44, r.padding.bottom);
        // clearUserTheme takes the theme's id; afterwards no user theme is left to load.
        assertTrue(StorageService.instance().clearUserTheme(t.id));
        assertEquals(0, StorageService.instance().loadAllUserThemes().size());
    }
}
