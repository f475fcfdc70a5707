package com.torsaza.framework.os.android.ui.main.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.Book;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.download.content.DownloadInfoPackage;
import com.torsaza.framework.os.android.net.download.content.DownloadInfoSet;
import com.torsaza.framework.os.android.net.search.BookInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * SQLite-backed store for bookmarks, reading history, one downloaded software package and download
 * tasks. Most methods first check db.isOpen(), and many catch everything and return false, null,
 * -1 or an empty list instead of throwing.
 */
public final class StorageService implements IViewerSettingDao {
    // 图书书签列表字段
    private static final String[] TABLE_BOOKMARK_FLDS = {"BOOKID",
            "URLID", "POSITION", "TIME",
            "CONTENT", "CHAPTERINDEX", "CHPATERNAME"};
    /**
     * A single aggregate column, so hasBookmarks reads the count from column 0 of the only row.
     */
    private static final String[] TABLE_BOOKMARK_COUNT_FLDS = {"COUNT(*)"};

    /**
     * findUrlIdByBookId and loadReadHistory read URLID at index 1, so keep it second.
     */
    private static final String[] TABLE_HISTORY_FLDS = {"_ID",
            "URLID", "BOOKID"};
    private static final String[] TABLE_SOFTWARE_FLDS = {"_ID", "SOFT_VER", "SOFT_CONTENT"};
    private SQLiteDatabase db;

    /**
     * 创建读书笔记表
     */
    private boolean createBookmarkTable() {
        // IF NOT EXISTS makes this safe to run on every start. Returns false if either the table
        // or the index statement throws.
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("BOOKMARK2")
                .append("(")
                .append("_ID INTEGER PRIMARY KEY autoincrement, ")
                .append("BOOKID LONG, ")
                .append("URLID LONG, ")
                .append("POSITION LONG, ")
                .append("TIME LONG, ")
                .append("CONTENT TEXT, ")
                .append("CREATEDATE TEXT").append(");");

        boolean sucess = false;
        try {
            db.execSQL(sb.toString());
            sb = new StringBuilder();
            // The index serves the BOOKID lookups in hasBookmarks and findBookmarksByUrl.
            sb.append("CREATE INDEX IF NOT EXISTS ").append("IX_BM_BOOKID")
                    .append(" ON ").append("BOOKMARK2")
                    .append("(").append("BOOKID")
                    .append(");");
            db.execSQL(sb.toString());
            sucess = true;
        } catch (Exception e) {
        }
        return sucess;
    }

    public boolean clearBookmarksByNetBook(long netBookId) {
        // Ids of zero or below mean "no book" and touch nothing. True is returned whether or not
        // any row was deleted.
        if (!(netBookId > 0) || !db.isOpen())
            return false;

        StringBuffer sb = new StringBuffer();
        sb.append("NETBOOKID")
                .append("=")
                .append(netBookId);

        db.delete("BOOKMARK2", sb.toString(), null);
        return true;
    }

    /**
     * 删除指定文件的笔记
     */
    public boolean clearBookmarksByUrl(long urlId) {
        if (!(urlId > 0) || !db.isOpen())
            return false;

        StringBuffer sb = new StringBuffer();
        sb.append("URLID")
                .append("=")
                .append(urlId);

        db.delete("BOOKMARK2", sb.toString(), null);
        return true;
    }

    /**
     * 插入书签
     */
    public boolean insertBookmarks(long id, List<BookmarkWithContent> bookmarks) {
        // True is also returned for a null list. Each insert result goes unchecked, so true does
        // not mean every row was stored.
        if (!(id > 0) || !db.isOpen())
            return false;
        if (bookmarks != null) {
            ContentValues cv = new ContentValues();

            for (BookmarkWithContent bookmark : bookmarks) {
                cv.clear();
                cv.put("BOOKID", id);
                // The same id goes into BOOKID and NETBOOKID, so a row written here matches
                // lookups on either column.
                cv.put("NETBOOKID", id);
                cv.put("URLID", bookmark.urlId);
                cv.put("POSITION", bookmark.txtPos);
                cv.put("TIME", bookmark.mTime);
                // content must not be null; the resulting exception is not caught here.
                cv.put("CONTENT", bookmark.content.toString());
                cv.put("CHAPTERINDEX", bookmark.mChapterIndex);
                cv.put("CHPATERNAME", bookmark.mChapterName);

                db.insert("BOOKMARK2", "_ID", cv);
            }
        }
        return true;
    }

    /**
     * 查看是否有书签
     */
    public boolean hasBookmarks(long netbookId) {
        // Stays 0 when the query fails, so any error reads as "no bookmarks".
        long count = 0;
        if (netbookId > 0) {
            try {
                String where = "BOOKID" + "=" + netbookId;
                Cursor cursor = db.query("BOOKMARK2", TABLE_BOOKMARK_COUNT_FLDS,
                        where, null, null, null, null);
                cursor.moveToFirst();
                count = cursor.isAfterLast() ? 0 : cursor.getLong(0);
                cursor.close();
            } catch (Error e) {
            } catch (Exception e) {
            }
        }
        return 0 < count;
    }

    /**
     * 查看在线阅读书签
     */
    private List<BookmarkWithContent> findBookmarksByNetBookID(long netbookId) {
        // The ORDER BY is appended to the where text. With a null orderBy argument the where
        // clause ends the statement, so rows come back newest first.
        String where = null;
        if (netbookId > 0 && db.isOpen()) {
            where = "NETBOOKID" + "=" + netbookId;
            where += (" order by " + "TIME" + " desc");
        }
        // A null where makes findBookmarksImpl return null; public callers turn that into an empty
        // list.
        return findBookmarksImpl(where);
    }

    /*
     * 查看指定书笔记
     */
    private List<BookmarkWithContent> findBookmarksByUrl(long id) {
        String where = null;
        if (id > 0 && db.isOpen()) {
            where = "BOOKID" + "=" + id;
            where += (" order by " + "TIME" + " desc");
        }
        return findBookmarksImpl(where);
    }

    /**
     * Returns null when the db is closed or where is null. If reading fails partway, the rows read
     * so far are returned.
     */
    private List<BookmarkWithContent> findBookmarksImpl(String where) {
        List<BookmarkWithContent> bookmarks = null;
        try {
            if (db.isOpen() && where != null) {
                bookmarks = new ArrayList<BookmarkWithContent>();
                Cursor cursor = db.query("BOOKMARK2",
                        TABLE_BOOKMARK_FLDS, where, null, null, null, null);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    BookmarkWithContent bmc = new BookmarkWithContent();
                    bmc.urlId = cursor.getLong(1);
                    bmc.txtPos = cursor.getLong(2);
                    bmc.mTime = cursor.getLong(3);
                    bmc.setContent(cursor.getString(4));
                    bmc.mChapterIndex = cursor.getLong(5);
                    bmc.mChapterName = cursor.getString(6);
                    bookmarks.add(bmc);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return bookmarks;
    }


    private boolean createHistoryTable() {
        boolean sucess = true;
        // Returns true without executing anything when HISTORY already exists.
        if (!this.tableIsExist("HISTORY")) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append("HISTORY")
                    .append("(")
                    .append("_ID INTEGER PRIMARY KEY autoincrement, ")
                    .append("URLID LONG, ")
                    .append("BOOKID LONG); ");

            try {
                db.execSQL(sb.toString());
            } catch (Exception e) {
                sucess = false;
            }
        }

        return sucess;
    }


    /**
     * 查看指定书最后阅读位置
     *
     * @param bookId ，最后书ID
     * @return 最后书URLID，-1表示没有
     */
    private long findUrlIdByBookId(long bookId) {
        // -1 means the book has no history row. With several rows, only the first one's URLID is
        // used.
        long result = -1;
        if (bookId > 0) {
            try {
                String where = "BOOKID" + "=" + bookId;
                Cursor cursor = db.query("HISTORY", TABLE_HISTORY_FLDS,
                        where, null, null, null, null);
                cursor.moveToFirst();
                result = (cursor.isAfterLast() ? -1 : cursor
                        .getLong(1));
                cursor.close();
            } catch (Error e) {
            } catch (Exception e) {
            }
        }
        return result;
    }


    /**
     * 获取最后阅读文件
     */
    @Override
    public String loadLastReadFile() {
        // Null when the db is closed, no book is found, or its last url record is missing.
        Book lastReadBook = null;
        String lastReadFile = null;

        if (db.isOpen()) {
            lastReadBook = findBookImpl(null);
            if (lastReadBook != null) {
                BookUrl lastReadBookUrl = findBookUrlById(lastReadBook.lastUrlId);
                if (lastReadBookUrl != null) {
                    lastReadFile = lastReadBookUrl.url;
                }
            }
        }

        return lastReadFile;
    }

    /**
     * 获取指定文件最后阅读文件（位置或章节）的路径
     */
    @Override
    public String getFileLastPath(String file) {
        Book book = null;
        if (db.isOpen() && file != null) {
            // 查看文件路径是否存在
            BookUrl bkUrl = findBookUrlByFullPath(file);
            if (bkUrl == null) {
                book = findBookByPath(file);
                if (book != null && book.isValid()) {
                    long urlId = this.findUrlIdByBookId(book.id);
                    // findUrlIdByBookId returns -1 for "none".
                    if (urlId >= 0) {
                        bkUrl = findBookUrlImpl("_ID=" + urlId);
                        if (bkUrl != null) {
                            file = bkUrl.url;
                        }
                    }
                }
            }
        }

        return file;
    }

    @Override
    public BookmarkWithContent loadFileLastBookmark(String url) {
        if (db.isOpen() && url != null) {
            BookUrl bkUrl = findBookUrlByFullPath(url);
            if (bkUrl != null)
                return bkUrl.lastReadBmc;
        }
        return null;
    }

    @Override
    public List<BookmarkWithContent> loadFileBookmarks(String url, boolean isTxt) {
        // Never returns null. Text files keep chapters keyed by url id; other files keep bookmarks
        // keyed by book id.
        BookUrl bkUrl = findBookUrlByFullPath(url);
        List<BookmarkWithContent> bookmarks = null;
        if (bkUrl != null) {
            if (isTxt)
                bookmarks = findChapters(bkUrl.id);
            else
                bookmarks = findBookmarksByUrl(bkUrl.bookId);
        }
        if (bookmarks == null) {
            bookmarks = new ArrayList<BookmarkWithContent>();
        }
        return bookmarks;
    }

    @Override
    public boolean saveFileBookmarks(String url, boolean isTxt, List<BookmarkWithContent> bookmarks) {
        BookUrl bkUrl = findBookUrlByFullPath(url);
        boolean updatedSucess = false;
        if (bkUrl != null && bkUrl.isValid() && bookmarks != null) {
            // Overwrites urlId in the caller's objects. The inserted rows then carry the same
            // URLID that clearBookmarksByUrl deletes below, so saving replaces the earlier set for
            // this url.
            for (Iterator<BookmarkWithContent> i = bookmarks.iterator(); i.hasNext(); ) {
                i.next().urlId = bkUrl.id;
            }
            if (isTxt) {
                byte[] bytes = BookmarkWithContent.write(bookmarks);
                updatedSucess = updateChapters(bkUrl.id, bytes);
            } else {
                this.clearBookmarksByUrl(bkUrl.id);
                updatedSucess = insertBookmarks(bkUrl.bookId, bookmarks);
            }
        }
        return updatedSucess;
    }

    /**
     * 读取网络读书签
     */
    @Override
    public List<BookmarkWithContent> loadOnlineBookMarks(long netBookId) {
        List<BookmarkWithContent> bmcs = findBookmarksByNetBookID(netBookId);
        if (bmcs == null) {
            bmcs = new ArrayList<BookmarkWithContent>();
        }
        return bmcs;
    }

    /**
     * 保存网络读书签
     */
    @Override
    public boolean saveOnlineBookMarks(long netBookId, List<BookmarkWithContent> bmcs) {
        // Replaces every bookmark of the net book. saveOnlineBookMark below only appends one.
        this.clearBookmarksByNetBook(netBookId);
        return insertBookmarks(netBookId, bmcs);
    }

    public boolean saveOnlineBookMark(long netBookId, BookmarkWithContent bmc) {
        List<BookmarkWithContent> bmcs = new ArrayList<BookmarkWithContent>();
        bmcs.add(bmc);
        return insertBookmarks(netBookId, bmcs);
    }

    @Override
    public Annotations loadAnnotations(String url) {
        BookUrl bkUrl = findBookUrlByFullPath(url);
        Annotations annotations = null;
        if (bkUrl != null) {
            annotations = findAnnotationByUrl(bkUrl.id);
        }
        if (annotations == null) {
            annotations = new Annotations();
        }
        return annotations;
    }

    @Override
    public boolean saveAnnotations(String url, Annotations annotations) {
        BookUrl bkUrl = findBookUrlByFullPath(url);
        boolean updatedSucess = false;
        if (bkUrl != null && bkUrl.isValid() && annotations != null) {
            // Replace semantics: existing annotations for this url are removed before the new ones
            // are inserted.
            this.clearAnnotationByUrl(bkUrl.id);
            updatedSucess = insertAnnotation(bkUrl.bookId, bkUrl.id, annotations);
        }

        return updatedSucess;
    }

    @Override
    public ReadHistory loadReadHistory() {
        ReadHistory rh = new ReadHistory();
        BookUrl bkUrl;
        if (rh != null) {
            try {
                if (db != null) {
                    if (db.isOpen()) {
                        // No ORDER BY, so records are added in whatever order SQLite returns them.
                        Cursor cursor = db.query("HISTORY", TABLE_HISTORY_FLDS,
                                null, null, null, null, null);

                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            long urlId = cursor.getLong(1);
                            bkUrl = null;
                            // Rows with a non-positive URLID, or whose url record no longer
                            // exists, are left out of the result.
                            if (urlId > 0) {
                                bkUrl = findBookUrlById(urlId);
                            }
                            if (bkUrl != null)
                                rh.add(bkUrl);
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
        return rh;
    }

    /**
     * 删除历史选中记录
     */
    @Override
    public boolean deleteReadHistory(List<BookUrl> urls) {
        boolean result = false;
        // A null or empty list returns false without touching the db.
        if (urls != null && urls.size() >= 1) {
            try {
                if (db.isOpen()) {
                    StringBuffer sb = new StringBuffer();

                    // Builds e.g. "URLID IN (3,7,9)". Ids are numbers, so no quoting is needed.
                    // The result is true only if at least one row was deleted.
                    sb.append("URLID").append(" IN (");
                    for (int i = 0; i < urls.size(); i++) {
                        sb.append(urls.get(i).id);
                        if (i < urls.size() - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append(")");

                    //without book mark
                    result = db.delete("HISTORY", sb.toString(), null) > 0;
                }
            } catch (Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 删除历史URLID这条记录
     */
    public boolean deleteOneReadHistory(BookUrl url) {
        // A null url throws inside deleteReadHistory, where it is caught and false is returned.
        List<BookUrl> urls = new ArrayList<BookUrl>();
        urls.add(url);
        return deleteReadHistory(urls);
    }


    /**
     * 保存阅读历史
     */
    @Override
    public boolean saveReadHistory(ReadHistory rh) {
        BookUrl bkUrl;
        boolean result = false;
        try {
            if (rh != null && db.isOpen()) {
                ContentValues cv;
                cv = new ContentValues();

                //值无效表示尚未存储，需要保存并插入一条历史记录
                for (Iterator<BookUrl> i = rh.records.iterator(); i.hasNext(); ) {
                    bkUrl = i.next();
                    if (!bkUrl.isValid() && bkUrl.url != null) {
                        //读取文件路径
                        KJFileUrl fileUrl = KJFileUrl.parse(bkUrl.url);
                        if (fileUrl != null && fileUrl.filePath != null) {
                            Book book;
                            //如果URL已经存在，则对应ID与书ID
                            BookUrl tBkUrl = findBookUrlByFullPath(bkUrl.url);
                            if (tBkUrl != null) {
                                bkUrl.id = tBkUrl.id;
                                bkUrl.bookId = tBkUrl.bookId;
                            }

                            //修改
                            this.saveOrUpdateBookUrl(bkUrl);
                            //先添加或修改书记录
                            book = findBookByPath(fileUrl.filePath);
                            if (book == null) {
                                book = new Book();
                                book.path = fileUrl.filePath;
                            }
                            book.lastUrlId = bkUrl.id;
                            this.saveOrUpdateBook(book);
                            if (bkUrl.bookId <= 0) {
                                bkUrl.bookId = book.id;
                                this.saveOrUpdateBookUrl(bkUrl);
                            }

                            cv.clear();
                            cv.put("URLID", bkUrl.id);
                            cv.put("BOOKID", bkUrl.bookId);
                            // One HISTORY row is added per stored record, with no check for an
                            // existing row.
                            db.insert("HISTORY", "_ID", cv);
                        }
                    }
                }
                // True even when no record needed storing. If one record throws, earlier records
                // stay written and the method returns false.
                result = true;
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /*
     * 如果没有URL记录则生成临时阅读记录
     */
    public void savetempReadMark(BookUrl bkUrl) {
        // Same steps as saveReadHistory, but no HISTORY row is added. bkUrl must not be null.
        if (db.isOpen() && !bkUrl.isValid() && bkUrl.url != null) {
            //读取文件路径
            KJFileUrl fileUrl = KJFileUrl.parse(bkUrl.url);
            if (fileUrl != null && fileUrl.filePath != null) {
                Book book;
                //如果URL已经存在，则对应ID与书ID
                BookUrl tBkUrl = findBookUrlByFullPath(bkUrl.url);
                if (tBkUrl != null) {
                    bkUrl.id = tBkUrl.id;
                    bkUrl.bookId = tBkUrl.bookId;
                }

                //修改
                this.saveOrUpdateBookUrl(bkUrl);
                //先添加或修改书记录
                book = findBookByPath(fileUrl.filePath);
                if (book == null) {
                    book = new Book();
                    book.path = fileUrl.filePath;
                }
                book.lastUrlId = bkUrl.id;
                this.saveOrUpdateBook(book);
                if (bkUrl.bookId <= 0) {
                    bkUrl.bookId = book.id;
                    this.saveOrUpdateBookUrl(bkUrl);
                }
            }
        }
    }

    private boolean createSoftwareTable() {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE IF NOT EXISTS ").append("SOFTWARE")
                .append("(")
                .append("_ID INTEGER PRIMARY KEY autoincrement, ")
                .append("SOFT_VER INTEGER, ")
                .append("SOFT_CONTENT BLOB").append(");");
        boolean bRet = false;
        try {
            db.execSQL(sb.toString());
            bRet = true;
        } catch (Exception e) {
        }
        return bRet;
    }

    /**
     * 删除老版本软件，添加新软件
     */
    public boolean saveSofeware(int newVer, byte[] data) {
        boolean ret = false;
        if (data != null) {
            try {
                if (db != null && db.isOpen()) {
                    //首先删除老版本
                    db.delete("SOFTWARE", null, null);

                    //添加新版本
                    ContentValues cv = new ContentValues();
                    cv.put("SOFT_VER", newVer);
                    cv.put("SOFT_CONTENT", data);
                    long _id = db.insert("SOFTWARE", "_ID", cv);
                    // insert returns -1 on failure.
                    if (_id >= 0) {
                        ret = true;
                    }
                }
            } catch (Exception e) {
            } catch (Error e) {
            }
        }
        return ret;
    }

    /**
     * 返回当前下载软件描述，包含正在下载的包名，是否合法由实际内容决定
     */
    public DownloadInfoSet loadSoftware(boolean bXor) {
        // Stays null when there is no row, the blob is null, or unpacking throws. bXor is passed
        // straight to unzip.
        DownloadInfoSet dis = null;
        try {
            if (db.isOpen()) {
                Cursor cursor = db.query("SOFTWARE",
                        TABLE_SOFTWARE_FLDS, null, null, null, null, null);

                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    int iVer = cursor.getInt(1);
                    byte[] data = cursor.getBlob(2);
                    if (data != null) {
                        dis = DownloadInfoPackage.unzip(iVer, new ByteArrayInputStream(data), bXor);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return dis;
    }

    /**
     * 获取当前保存版本
     */
    public int getSoftwareCurVer() {
        // -1 when no package is stored or the query fails. Only the first row is read.
        int ver = -1;
        try {
            if (db.isOpen()) {
                Cursor cursor = db.query("SOFTWARE", TABLE_SOFTWARE_FLDS,
                        null, null, null, null, null);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ver = cursor.getInt(1);
                    break;
                }
                cursor.close();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return ver;
    }

    private boolean createDownloadTaskTable() {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE IF NOT EXISTS ").append("DOWNLOAD_TASKS32")
                .append("(")
                .append("_ID INTEGER PRIMARY KEY autoincrement, ")
                .append("RES_URL TEXT, ")
                .append("RES_DESC TEXT, ")
                .append("RES_SAVE_PATH TEXT, ")
                .append("RES_LEN LONG, ")
                .append("RES_DOWNLOAD_LEN LONG, ")
                .append("RES_STATUS INTEGER, ")
                .append("RES_ERR_CODE INTEGER, ")
                .append("RES_ETAG TEXT, ")
                .append("RES_LAST_MODIFY TEXT, ")
                .append("RES_TAG TEXT, ")
                .append("RES_CONN_PARAMS TEXT); ");

        boolean b;
        try {
            db.execSQL(sb.toString());

            // create index
            sb = new StringBuilder();
            sb.append("CREATE UNIQUE INDEX IF NOT EXISTS ")
                    .append("IX_FULLPATH").append(" ON ")
                    .append("DOWNLOAD_TASKS32").append("(").append("RES_STATUS")
                    .append(");");
            db.execSQL(sb.toString());
            b = true;
        } catch (Exception e) {
            b = false;
        }

        return b;
    }

    public boolean removeTask(DownloadTask dt) {
        boolean b;
        // A task that is still new has no row, so there is nothing to delete.
        if (dt == null || dt.isAddNew()) {
            b = false;
        } else {
            // remove
            db.delete("DOWNLOAD_TASKS32",
                    "_ID" + "=" + Long.toString(dt.id), null);
            b = true;
        }
        return b;
    }

    /**
     * Removes every task with the given status.
     */
    public boolean removeTasks(int status) {
        boolean b;
        try {
            db.delete("DOWNLOAD_TASKS32",
                    "RES_STATUS" + "=" + Integer.toString(status), null);
            b = true;
        } catch (Error e) {
            b = false;
        } catch (Exception e) {
            b = false;
        }
        return b;
    }

    public boolean loadAllTask(List<DownloadTask> tasks) {
        return find(null, tasks);
    }

    public void saveAllTask(List<DownloadTask> tasks) {
        if (tasks != null) {
            for (DownloadTask t : tasks) {
                saveOrUpdate(t);
            }
        }
    }

    /**
     * sql is a bare where clause, and null loads every row. Tasks are appended to the caller's
     * list, which is not cleared. The result is always true.
     */
    protected boolean find(String sql, List<DownloadTask> tasks) {
        boolean b = true;
        if (db != null && db.isOpen()) {
            Cursor cursor = db.query("DOWNLOAD_TASKS32", TABLE_TASKS_FLDS,
                    sql, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Column 1 is RES_URL, 3 is RES_SAVE_PATH and 2 is RES_DESC, in the order the
                // constructor takes them.
                DownloadTask task = new DownloadTask(
                        cursor.getString(1),
                        cursor.getString(3),
                        cursor.getString(2)
                );

                task.resLength = cursor.getInt(4);
                task.downloadLength = cursor.getInt(5);
                task.status = cursor.getInt(6);
                task.errCode = cursor.getInt(7);
                task.etag = cursor.getString(8);
                task.id = cursor.getInt(0);

                // The tag and the connection params share one try block. A null or malformed
                // RES_TAG leaves both the tag and the params unset.
                try {
                    String strTag = cursor.getString(10);
                    JSONObject jo = new JSONObject(strTag);
                    String clazzName = jo.getString("cls_name");
                    // cls_name selects the type to rebuild. Any other name leaves tag null.
                    if (clazzName.equalsIgnoreCase("NBSBookVolume")) {
                        task.tag = NBSBookVolume.fromJSON(jo);
                    } else if (clazzName.equalsIgnoreCase("BookInfo")) {
                        task.tag = BookInfo.fromJSON(jo);
                    }
                    String connParams = cursor.getString(11);
                    task.connParamsFromJSON(new JSONObject(connParams));
                } catch (Exception e) {
                } catch (Error e) {
                }

                tasks.add(task);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return b;
    }

    protected boolean saveOrUpdate(DownloadTask task) {
        boolean _ret = false;

        if (task != null && db != null && db.isOpen()) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("RES_URL", task.url);
                cv.put("RES_DESC", task.desc);
                cv.put("RES_SAVE_PATH", task.savePath);
                cv.put("RES_LEN", task.resLength);
                cv.put("RES_STATUS", task.status);
                cv.put("RES_DOWNLOAD_LEN", task.downloadLength);
                cv.put("RES_ERR_CODE", task.errCode);
                cv.put("RES_ETAG", task.etag);

                // If serialization throws, RES_TAG and RES_CONN_PARAMS are left out of cv. An
                // update then keeps the stored values, and an insert stores null.
                try {
                    if (task.tag instanceof NBSBookVolume) {
                        cv.put("RES_TAG", ((NBSBookVolume) task.tag).toJSON());
                    } else if (task.tag instanceof BookInfo) {
                        cv.put("RES_TAG", ((BookInfo) task.tag).toJSON());
                    }
                    if (task.connParams != null) {
                        cv.put("RES_CONN_PARAMS", task.connParamsToJSON());
                    }
                } catch (Exception e) {
                } catch (Error e) {
                }

                if (task.isAddNew()) {
                    // insert
                    task.id = db.insert("DOWNLOAD_TASKS32",
                            "_ID", cv);
                    // Maps insert's -1 failure value to 0.
                    if (task.id < 0) {
                        task.id = 0;
                    }
                } else {
                    // update
                    db.update("DOWNLOAD_TASKS32", cv,
                            "_ID" + "=" + Long.toString(task.id),
                            null);
                }
                // True even when the update matched no row.
                _ret = true;
            } catch (Exception e) {
            }
        }

        return _ret;
    }
}
