/*
 * Checks how BookCacheUtil.isOffChapter decides whether a cached chapter opens offline, from its
 * flag, its expiry text and its purchase type. One NewChapterPage is reused, so each setCacheInfo
 * call overwrites cacheflag and dateTime before readableWithKey passes them on.
 */
package com.torsaza.framework.os.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.KeyInfo;
import com.torsaza.framework.os.android.ui.page.chapterpage.NewChapterPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The chapter cache's expiry rules (as NewChapterPage sets and reads them).
 */
@RunWith(RobolectricTestRunner.class)
public class BookCacheUtilTest {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms; the L keeps the product in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static String time(long millis, String format) {
        // Formats in the JVM's default time zone, so expiry strings are relative to the same clock
        // as now.
        return new SimpleDateFormat(format, Locale.CHINA).format(new Date(millis));
    }

    private static OnlineResourceItem item(int flag, String dateTime, int purchaseType) {
        OnlineResourceItem item = new OnlineResourceItem();
        // The tests use purchaseType 1 for the free chapter that opens without a right, and 2 for
        // a chapter that needs one.
        item.init("c1", 0, purchaseType, "第一章");
        item.flag = flag;
        item.dateTime = dateTime;
        return item;
    }

    /** The right NewChapterPage gives a cached chapter for its key, then whether it still opens offline. */
    private static boolean readableWithKey(NewChapterPage page, KeyInfo key) {
        page.setCacheInfo(key);
        // Type 2 here, so the result rests only on the flag and date the key produced.
        return BookCacheUtil.isOffChapter(page.getContext(), item(page.cacheflag, page.dateTime, 2));
    }

    @Test
    public void cachedChapterOpensOfflineOnlyWithinItsRight() {
        Context context = RuntimeEnvironment.getApplication();
        NewChapterPage page = new NewChapterPage(context);
        long now = System.currentTimeMillis();
        String full = "yyyy-MM-dd HH:mm:ss";

        // bought: flag 1 until 3000-01-01
        assertTrue(readableWithKey(page, new KeyInfo("k", 0, null, 0)));
        assertEquals(1, page.cacheflag);
        // limited-time free: flag 3 until ifld
        assertTrue(readableWithKey(page, new KeyInfo("k", 1, time(now + DAY, full), 0)));
        assertEquals(3, page.cacheflag);
        // Expired one minute before now, so it must not open.
        assertFalse(readableWithKey(page, new KeyInfo("k", 1, time(now - 60000, full), 0)));
        // a date alone ends at 0:00 of that day
        assertFalse(readableWithKey(page, new KeyInfo("k", 1, time(now, "yyyy-MM-dd"), 0)));
        assertTrue(readableWithKey(page, new KeyInfo("k", 1, time(now + DAY, "yyyy/MM/dd"), 0)));
        assertFalse(readableWithKey(page, new KeyInfo("k", 1, null, 0)));
        // A non-date expiry text gives false rather than counting as endless.
        assertFalse(readableWithKey(page, new KeyInfo("k", 1, "永久", 0)));

        // member: flag 2 until the membership end
        assertTrue(BookCacheUtil.isOffChapter(context, item(2, time(now + DAY, full), 2)));
        assertFalse(BookCacheUtil.isOffChapter(context, item(2, time(now - DAY, full), 2)));
        assertFalse(BookCacheUtil.isOffChapter(context, item(2, "", 2)));
        // no right: only a free chapter
        assertTrue(BookCacheUtil.isOffChapter(context, item(0, null, 1)));
        // With flag 0 a far date does not help a paid chapter.
        assertFalse(BookCacheUtil.isOffChapter(context, item(0, "3000-01-01", 2)));
        // A null item gives false instead of throwing.
        assertFalse(BookCacheUtil.isOffChapter(context, null));
    }
}
