/*
 * Finds and reads cached chapters of an online book so they can be opened offline. Each lookup
 * first reads the whole-book .koc header, which must carry the expected book id, and checks
 * whether the chapter is within its range. Failing that, it looks for that chapter's own file in
 * the book's folder and checks that file's header the same way. canOfflineRead, readChapter and
 * offlineChapterPos all follow this order. Paths are built from StorageService's online cache
 * folder, the user name and the book name, with no escaping.
 */
package com.torsaza.framework.os.android.net.util;

import android.content.Context;

import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.file.format.online.KOCResourceSerializer;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.io.File;

/**
 * 章节缓存文件（.koc）的位置和读取。一本书的缓存有两种：
 * 整书缓存 "<在线缓存目录>/<用户>/<书名>.koc"，文件头的范围列出其中的章节；
 * 单章缓存放在目录 "<在线缓存目录>/<用户>/<书名>/" 下，第 index 章（从 0 开始）的文件为
 * "<书名>_<index + 1>.koc"（与 ThridPartyStaticManger.firstItemSave 写的一致）。
 * 只有用本机密钥写成、书 id 相符的缓存才能离线阅读（KOCHeader.isRange）。
 */
public final class KOCFileUtil {
    private static final String EXT = ".koc";

    private KOCFileUtil() {
    }

    /** 单章缓存所在的目录 */
    public static String getBookPath(Context context, String userName, String bookName) {
        return StorageService.getOnlineCacheDir() + "/" + userName + "/" + bookName;
    }

    /** 整书缓存文件 */
    public static String getSingleKocPath(Context context, String userName, String bookName) {
        return StorageService.getOnlineCacheDir() + "/" + userName + "/" + bookName + EXT;
    }

    /** 第 fileNo 个单章缓存文件（fileNo = 章节序号 + 1） */
    private static File getChapterKocFile(String userName, String bookName, long fileNo) {
        // For chapter index 0 this is "<book>/<book>_1.koc", because callers pass index + 1.
        return new File(StorageService.getOnlineCacheDir() + "/" + userName + "/" + bookName,
                bookName + "_" + fileNo + EXT);
    }

    /**
     * 读整书缓存的文件头。
     *
     * @return 文件头，没有整书缓存或它不属于 bookId 时为 null
     */
    public static KOCHeader readKocHeader(String userName, String bookName, String bookId) {
        if (userName == null || bookName == null) {
            return null;
        }
        // The header is read from the whole-book file only. Single-chapter files are checked
        // separately.
        KOCHeader header = new KOCResourceSerializer().readHeader(
                new File(StorageService.getOnlineCacheDir() + "/" + userName + "/" + bookName + EXT));
        // A null bookId skips the id check and accepts any header. A mismatched id is treated as
        // having no cache.
        if (header == null || (bookId != null && !bookId.equals(header.getBookId()))) {
            return null;
        }
        return header;
    }

    /** 第 fileNo 个单章缓存文件（fileNo = 章节序号 + 1）是否存在且不为空 */
    public static boolean isSingleKocExist(Context context, String userName, String bookName, long fileNo) {
        if (userName == null || bookName == null) {
            return false;
        }
        File file = getChapterKocFile(userName, bookName, fileNo);
        // A zero-length file counts as absent, so a file that was created but never written is not
        // reported.
        return file.isFile() && file.length() > 0;
    }

    /** 整书缓存是否含第 index 章 */
    public static boolean canOfflineReadInWholeKOC(Context context, String userName, String bookName,
            String bookId, int index) {
        KOCHeader header = readKocHeader(userName, bookName, bookId);
        // The header must belong to bookId and its range must include index.
        return header != null && header.isRange(bookId, index);
    }

    /** 第 index 章能否离线阅读：整书缓存含该章，或有该章的本机单章缓存 */
    public static boolean canOfflineRead(Context context, String userName, String bookName, String bookId,
            long index) {
        // Unlike readKocHeader, a null bookId or a negative index here always means not readable.
        if (userName == null || bookName == null || bookId == null || index < 0) {
            return false;
        }
        return canReadOffline(readKocHeader(userName, bookName, bookId), userName, bookName, bookId, index);
    }

    private static boolean canReadOffline(KOCHeader header, String userName, String bookName, String bookId,
            long index) {
        // The whole-book cache wins. The single-chapter file is opened only when that header is
        // missing or does not cover the chapter.
        if (header != null && header.isRange(bookId, index)) {
            return true;
        }
        // Chapter numbers are 0-based while file numbers start at 1, so index 4 maps to
        // "<book>_5.koc".
        File file = getChapterKocFile(userName, bookName, index + 1);
        if (!file.isFile() || file.length() == 0) {
            return false;
        }
        KOCHeader single = new KOCResourceSerializer().readHeader(file);
        // A single-chapter file only counts when its own header matches the book id and covers
        // this index.
        return single != null && single.isRange(bookId, index);
    }

    /**
     * 从缓存读出第 index 章，先找整书缓存，再找单章缓存。
     *
     * @return 章节，不能离线阅读时为 null
     */
    public static OnlineResourceItem readChapter(Context context, String userName, String bookName, String bookId,
            long index) {
        if (userName == null || bookName == null || bookId == null || index < 0) {
            return null;
        }
        KOCResourceSerializer koc = new KOCResourceSerializer();
        KOCHeader header = readKocHeader(userName, bookName, bookId);
        if (header != null && header.isRange(bookId, index)) {
            // The item is read from the whole-book file by chapter index.
            OnlineResourceItem item = koc.readItem(new File(getSingleKocPath(context, userName, bookName)), index);
            // When that read fails, the code still falls through to the single-chapter file
            // instead of giving up.
            if (item != null) {
                return item;
            }
        }
        File file = getChapterKocFile(userName, bookName, index + 1);
        // The same serializer instance is reused for the single-chapter header and item.
        KOCHeader single = koc.readHeader(file);
        if (single != null && single.isRange(bookId, index)) {
            return koc.readItem(file, index);
        }
        return null;
    }

    /**
     * 第 index 章能否离线阅读；能时 pos[0] 为从该章起连续可离线阅读的最后一章的序号，pos[1] 为
     * 该章之后还可离线阅读的章数（0 表示下一章需要联网）。
     */
    public static boolean offlineChapterPos(Context context, String userName, String bookName, String bookId,
            int index, int[] pos) {
        if (userName == null || bookName == null || bookId == null || index < 0) {
            return false;
        }
        KOCHeader header = readKocHeader(userName, bookName, bookId);
        // The header is read once and passed to every check below, so the whole-book file is not
        // read again for each chapter.
        if (!canReadOffline(header, userName, bookName, bookId, index)) {
            return false;
        }
        int last = index;
        // For example, with index 3 and chapters 3 to 5 cached but not 6, last stops at 5, giving
        // pos {5, 2}.
        while (last < Integer.MAX_VALUE && canReadOffline(header, userName, bookName, bookId, last + 1)) {
            last++;
        }
        // pos is optional. A null or too-short array still gets the true result but is left
        // unchanged.
        if (pos != null && pos.length >= 2) {
            pos[0] = last;
            pos[1] = last - index;
        }
        return true;
    }
}
