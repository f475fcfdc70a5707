package com.torsaza.framework.os.android.ui.main.config;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.data.WoReaderDBModel;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.ThridPartyHelper;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage for book lists, chapter purchase state and cloud reading marks over the SQLiteDatabase
 * in db. Most readers return a default (null, false, 0 or "") when db is null or closed, and most
 * failures are caught and dropped instead of reaching the caller.
 */
public final class StorageService implements IViewerSettingDao {

    private SQLiteDatabase db;
    public String BookChargeList;
    private Context context;

    /**
     *保存阅读的是哪本书
     *
     * @param context
     * @param bookPath 书的路径
     */
    public static boolean writeBookPath(Context context, String bookPath) {
        // Stored in the private preference file "lastlocalbook" under "bookpath". A null bookPath
        // removes the key. commit() writes synchronously and returns false if the write fails.
        SharedPreferences sp = context.getSharedPreferences("lastlocalbook",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("bookpath", bookPath);
        return editor.commit();
    }

    private boolean CreateWoReaderBookTable() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("WOBOOK" + "(");
        sb.append("_ID INTEGER PRIMARY KEY autoincrement, ");
        sb.append("CNTINDEX" + " TEXT, ");
        sb.append("CHAPTERALLINDEX" + " TEXT, ");
        sb.append("VOLUMEALLINDEX" + " TEXT, ");
        sb.append("CHAPTERSENO" + " LONG NULL);");
        boolean ret = false;
        try {
            db.execSQL(sb.toString());
        } catch (Exception e) {
            // 创建表失败
            return ret;
        }
        // Both ALTER statements share one try, so an exception from the first one also skips the
        // second.
        try {
            // 旧表补加列，列已存在时会抛异常，忽略即可
            String sql = "ALTER TABLE " + "WOBOOK" + " ADD COLUMN BEGINCHARPTER LONG";
            String sql_temp = "ALTER TABLE " + "WOBOOK" + " ADD COLUMN BOOKID TEXT";
            db.execSQL(sql);
            db.execSQL(sql_temp);
        } catch (Exception localException) {
        }
        // True whenever the CREATE succeeded, whether or not the ALTERs did.
        ret = true;
        return ret;
    }

    public void InsertWoReaderAllColum(String cntIndex,
                                       String chapterAllIndex, String volumeAllIndex, long chaptersno, long beginchapter, String netbookid) {
        // Inserts only when no row has this CNTINDEX. An existing row is left unchanged, not
        // updated.
        if (hasWoReaderTheBook(cntIndex) == false) {
            final ContentValues values = new ContentValues();
            // Empty strings are left out of the row, so those columns stay NULL.
            if (!StringUtil.isEmpty(cntIndex))
                values.put("CNTINDEX", cntIndex);
            if (!StringUtil.isEmpty(chapterAllIndex))
                values.put("CHAPTERALLINDEX", chapterAllIndex);
            if (!StringUtil.isEmpty(volumeAllIndex))
                values.put("VOLUMEALLINDEX", volumeAllIndex);
            values.put("CHAPTERSENO", chaptersno);
            values.put("BEGINCHARPTER", beginchapter);
            values.put("BOOKID", netbookid);
            try {
                db.insert("WOBOOK", "_ID", values);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns null when db is unavailable, when no row matches, or on any error. Only the first
     * matching row is read.
     */
    public WoReaderDBModel GetWoReaderBook(String cntIndex) {
        WoReaderDBModel woReaderDBModel = null;
        try {
            if (db == null || !db.isOpen()) {
                return woReaderDBModel;
            }
            String whereClause = "CNTINDEX=?";
            final String[] columns = new String[]{"CNTINDEX",
                    "CHAPTERALLINDEX", "VOLUMEALLINDEX", "CHAPTERSENO", "BEGINCHARPTER"};
            Cursor cursor = db.query("WOBOOK", columns, whereClause,
                    new String[]{String.valueOf(cntIndex)}, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                woReaderDBModel = new WoReaderDBModel();
                woReaderDBModel.cntindex = cursor.getString(0);
                woReaderDBModel.chapterallindex = cursor.getString(1);
                woReaderDBModel.volumeallindex = cursor.getString(2);
                woReaderDBModel.chapterseno = cursor.getLong(3);
                woReaderDBModel.begincharpter = cursor.getLong(4);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return woReaderDBModel;
    }

    public boolean hasWoReaderTheBook(String cntIndex) {
        boolean ret = false;
        try {
            if (db == null || !db.isOpen())
                return false;
            String whereClause = "CNTINDEX=?";
            final String[] columns = new String[]{"CNTINDEX"};
            Cursor cursor = db.query("WOBOOK", columns, whereClause,
                    new String[]{String.valueOf(cntIndex)}, null, null, null);
            cursor.moveToFirst();
            ret = !cursor.isAfterLast();
            cursor.close();
        } catch (Error e) {
        } catch (Exception e) {
        }
        return ret;
    }

    public void setReaderAccess(String userId, long netBookId, int vacess) {

        try {
            if (db == null || !db.isOpen())
                return;
            ContentValues values = new ContentValues();
            // Only userId is bound. netBookId is put into the SQL as its decimal text, for example
            // -5 becomes "NETBOOKID=-5".
            String whereClause =
                    "USERID" + "=? and " + "NETBOOKID" + "="
                            + Long.toString(netBookId);
            values.put("READERACCESS", vacess);
            // Changes only an existing row for this user and book. When no row matches, nothing is
            // inserted.
            db.update("NETBOOKSHELF", values, whereClause, new String[]{String.valueOf(userId)});
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public void setBookMaxNum(String userId, long netBookId, int maxNum) {

        try {
            if (db == null || !db.isOpen())
                return;
            ContentValues values = new ContentValues();
            String whereClause =
                    "USERID" + "=? and " + "NETBOOKID" + "="
                            + Long.toString(netBookId);
            values.put("VCT", maxNum);
            db.update("NETBOOKSHELF", values, whereClause, new String[]{String.valueOf(userId)});
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }


    public void DeleteWoreaderBoook(String cntIndex) {
        try {
            if (db == null || !db.isOpen())
                return;
            // 清空整张表，与传入的 cntIndex 无关
            db.delete("WOBOOK", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public void DeleteWoShelf(String cntIndex, String netbookid) {
        try {
            if (db == null || !db.isOpen())
                return;
            String result_temp = "";
            // Rows are matched by BOOKID alone.
            String temp = " BOOKID=?";
            result_temp = result_temp + temp;
            // A null netbookid becomes the text "null" and matches only rows holding that text.
            db.delete("WOBOOK", result_temp, new String[]{String.valueOf(netbookid)});
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入章节下的所有卷信息，已存在的卷只更新付费状态
     */
    public boolean insertBoughtChapters(String bookid, String userid, NBSBookVolumeSet bookVolumeSet, boolean bpay) {
        try {
            // Returns false only for a null bookid or a closed db. Otherwise it returns true, even
            // when a step below fails.
            if (bookid == null || !db.isOpen()){
                return false;
            }
            if (bookVolumeSet != null) {
                ContentValues values = new ContentValues();
                for (NBSBookVolume bookVolume : bookVolumeSet) {
                    // The same ContentValues is reused for every volume, so it must be cleared
                    // first or fields from the previous volume would carry over.
                    values.clear();
                    // Any result other than -1 is treated as an existing chapter row. That row
                    // only gets its HASPAY refreshed and is never reinserted.
                    if (-1 != hasChapter(bookid, userid, bookVolume.index)){
                        if (bpay){
                            if (bookVolume.purchaseType == 2 && bookVolume.iscp == 1){
                                values.put("HASPAY", 1);
                            }else if (bookVolume.purchaseType == 2 && bookVolume.iscp == 0){
                                values.put("HASPAY", 0);
                            }
                        }
                        // With bpay false, or a purchaseType other than 2, values stays empty and
                        // the row is not touched.
                        if (values.size() > 0){
                            // The chapter index is put into the SQL as a number, and only BOOKID
                            // and USERID are bound.
                            String where = "BOOKID" + "=?" + " and " + "USERID" + "=?" + " and " + "CHAPTER" + "=" + bookVolume.index;
                            synchronized (db) {
                                db.update("BOOKLIST", values, where, new String[]{String.valueOf(bookid), String.valueOf(userid)});
                            }
                        }
                        Log.i("QUILL", bookVolume.index + "");
                        continue;
                    }
                    values.put("USERID", userid);
                    values.put("BOOKID", bookid);
                    values.put("CHAPTER", bookVolume.index);
                    values.put("VOLUMENAME", bookVolume.name);
                    values.put("FILEEXT", bookVolume.extName);
                    values.put("WORDS", bookVolume.word);
                    values.put("SIZE", bookVolume.size);
                    values.put("DOWNLOADTYPE", bookVolume.downloadType);
                    values.put("VOLUMEID", bookVolume.id);
                    values.put("PURCHASETYPE", bookVolume.purchaseType);
                    // For a new row with bpay true and purchaseType not 2, HASPAY is not set and
                    // stays NULL. With bpay false it is always 0.
                    if (bpay) {
                        if (bookVolume.purchaseType == 2 && bookVolume.iscp == 1) {
                            values.put("HASPAY", 1);
                        } else if (bookVolume.purchaseType == 2 && bookVolume.iscp == 0) {
                            values.put("HASPAY", 0);
                        }
                    }else{
                        values.put("HASPAY", 0);
                    }
                    synchronized (db) {
                        db.insert("BOOKLIST", "_ID", values);
                    }
                }
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;

    }

    /**
     * 创建章节的数据库
     */
    private boolean CreateWoReaderBookListTable() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        // BookChargeList must already hold the table name, because every booklist method here uses
        // it as the table.
        sb.append(BookChargeList + "(");
        sb.append("CNTINDEX TEXT, ");
        sb.append("VOLUMELIST TEXT, ");
        sb.append("CHARGENUMS INTEGER, ");
        sb.append("BOOKID TEXT );");
        boolean ret = false;
        try {
            db.execSQL(sb.toString());
            ret = true;
        } catch (Exception e) {
            // 创建表失败
            ret = false;
        }
        return ret;
    }

    public void InsertWoReaderColumBookList(String cntindex, String volumelist, String netBookId,
                                            boolean ischarge, long chargenums) {
        // An existing row is rewritten only when ischarge is true, and then only CNTINDEX and
        // VOLUMELIST change. BOOKID and CHARGENUMS keep their stored values. An existing row with
        // ischarge false is left alone.
        if (hasWoReaderTheBookList(cntindex) && ischarge) {
            final ContentValues values = new ContentValues();
            if (!StringUtil.isEmpty(cntindex))
                values.put("CNTINDEX", cntindex);
            if (!StringUtil.isEmpty(volumelist))
                values.put("VOLUMELIST", volumelist);
            try {
                String whereClause = "CNTINDEX" + "=?";
                // Every row with this CNTINDEX is updated, not just one.
                long b = db.update(BookChargeList, values, whereClause, new String[]{String.valueOf(cntindex)});
                System.out.println(b);
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        } else if (hasWoReaderTheBookList(cntindex) == false) {
            final ContentValues values = new ContentValues();
            if (!StringUtil.isEmpty(cntindex))
                values.put("CNTINDEX", cntindex);
            if (!StringUtil.isEmpty(volumelist))
                values.put("VOLUMELIST", volumelist);
            values.put("BOOKID", netBookId);
            values.put("CHARGENUMS", chargenums);
            try {
                long a = db.insert(BookChargeList, null, values);
                System.out.println(a);
            } catch (Exception ex) {
                ex.getStackTrace();
            }

        }
    }

    /**
     * False also when the query throws.
     */
    public boolean hasWoReaderTheBookList(String cntIndex) {
        boolean ret = false;
        try {
            if (db == null || !db.isOpen())
                return false;
            String whereClause = "CNTINDEX" + "=?";
            final String[] columns = new String[]{"CNTINDEX"};
            Cursor cursor = db.query(BookChargeList, columns, whereClause,
                    new String[]{String.valueOf(cntIndex)}, null, null, null);
            cursor.moveToFirst();
            ret = !cursor.isAfterLast();
            cursor.close();
        } catch (Error e) {
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 0 when db is unavailable, no row matches, or the query throws.
     */
    public int GetWoReaderTheBookListNums(String cntIndex) {
        int ret = 0;
        try {
            if (db == null || !db.isOpen())
                return ret;
            String whereClause = "CNTINDEX" + "=?";
            final String[] columns = new String[]{"CHARGENUMS"};
            Cursor cursor = db.query(BookChargeList, columns, whereClause,
                    new String[]{String.valueOf(cntIndex)}, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                ret = cursor.getInt(0);
            } else {
                ret = 0;
            }
            cursor.close();
        } catch (Error e) {
        } catch (Exception e) {
        }
        return ret;
    }

    @SuppressLint("NewApi")
    public ThridPartyBookVolumeSet GetBooklistJson(String cntIndex) {
        int ret = 0;
        ThridPartyBookVolumeSet book = null;
        String volumeString = "";
        if (db == null || !db.isOpen()){
            return book;
        }
        String whereClause = "CNTINDEX" + "=?";
        final String[] columns = new String[]{"VOLUMELIST", "CHARGENUMS"};
        // This query is outside any try, so SQLite errors reach the caller, unlike in the methods
        // above.
        Cursor cursor = db.query(BookChargeList, columns, whereClause,
                new String[]{String.valueOf(cntIndex)}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            volumeString = cursor.getString(0);
            ret = cursor.getInt(1);
        } else {
            ret = 0;
            volumeString = "";
        }
        cursor.close();
        // A missing row or an empty or NULL VOLUMELIST gives null instead of an empty set.
        if (!StringUtil.isEmpty(volumeString)) {
            book = new ThridPartyBookVolumeSet();
            book.SetBookVolumLists((NBSBookVolumeSet) ThridPartyHelper
                    .parseDatas(volumeString, NBSBookVolumeSet.class));
            book.setNum(ret);
        }
        return book;
    }

    /**
     * Returns "" when db is unavailable or no row exists. A row whose VOLUMELIST is NULL returns
     * null.
     */
    @SuppressLint("NewApi")
    public String GetBooklistString(String cntIndex) {
        String volumeString = "";
        if (db == null || !db.isOpen()){
            return volumeString;
        }
        String whereClause = "CNTINDEX" + "=?";
        final String[] columns = new String[]{"VOLUMELIST", "CHARGENUMS"};
        Cursor cursor = db.query(BookChargeList, columns, whereClause,
                new String[]{String.valueOf(cntIndex)}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            volumeString = cursor.getString(0);
        } else {
            volumeString = "";
        }
        cursor.close();
        return volumeString;
    }

    public void DeleteBooklist(String cntIndex) {
        try {
            if (db == null || !db.isOpen()) {
                return;
            }
            // Removes every row with this CNTINDEX.
            int result = db.delete(BookChargeList, "CNTINDEX" + "=?", new String[]{String.valueOf(cntIndex)});
            System.out.println(result);
        } catch (Error e) {
        } catch (Exception e) {
        }

    }
    /**
     * 章节的数据库创建
     */
    private boolean CreateHeReaderBookListTable() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("HEBOOKLIST" + "(");
        sb.append("_ID INTEGER PRIMARY KEY autoincrement, ");
        sb.append("BID TEXT, ");
        sb.append("BOOKID TEXT, ");
        sb.append("CHARGENUMS INTEGER, ");
        sb.append("VOLUMELIST TEXT); ");
        boolean ret = false;
        try {
            db.execSQL(sb.toString());
            ret = true;
        } catch (Exception e) {
            // 创建表失败
            ret = false;
        }
        return ret;
    }

    public void InsertHeReaderColumBookList(String bid, String volumelist,
                                            int chargenums, String netBookId, boolean ischarge) {
        // Same rules as InsertWoReaderColumBookList, keyed by BID in HEBOOKLIST.
        if (hasHeReaderTheBookList(bid) && ischarge) {
            final ContentValues values = new ContentValues();
            if (!StringUtil.isEmpty(bid))
                values.put("BID", bid);
            if (!StringUtil.isEmpty(volumelist))
                values.put("VOLUMELIST", volumelist);
            try {
                String whereClause = "BID" + "=?";
                long b = db.update("HEBOOKLIST", values, whereClause, new String[]{String.valueOf(bid)});
                System.out.println(b);
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        } else if (hasHeReaderTheBookList(bid) == false) {
            final ContentValues values = new ContentValues();
            if (!StringUtil.isEmpty(bid))
                values.put("BID", bid);
            if (!StringUtil.isEmpty(volumelist))
                values.put("VOLUMELIST", volumelist);
            values.put("BOOKID", netBookId);
            values.put("CHARGENUMS", chargenums);
            try {
                long a = db.insert("HEBOOKLIST", null, values);
                System.out.println(a);
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        }
    }

    public boolean hasHeReaderTheBookList(String bid) {
        boolean ret = false;
        try {
            if (db == null || !db.isOpen())
                return false;
            String whereClause = "BID" + "=?";
            final String[] columns = new String[]{"BID"};
            Cursor cursor = db.query("HEBOOKLIST", columns, whereClause,
                    new String[]{String.valueOf(bid)}, null, null, null);
            cursor.moveToFirst();
            ret = !cursor.isAfterLast();
            cursor.close();
        } catch (Error e) {
        } catch (Exception e) {
        }
        return ret;
    }

    @SuppressLint("NewApi")
    public ThridPartyBookVolumeSet GetHeBooklistJson(String bid) {
        int ret = 0;
        ThridPartyBookVolumeSet book = null;
        String volumeString = "";
        if (db == null || !db.isOpen())
            return book;
        String whereClause = "BID" + "=?";
        final String[] columns = new String[]{"VOLUMELIST", "CHARGENUMS"};
        // This query is outside any try, so SQLite errors reach the caller.
        Cursor cursor = db.query("HEBOOKLIST", columns, whereClause,
                new String[]{String.valueOf(bid)}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            volumeString = cursor.getString(0);
            ret = cursor.getInt(1);
        } else {
            ret = 0;
            volumeString = "";
        }
        cursor.close();
        if (!StringUtil.isEmpty(volumeString)) {
            book = new ThridPartyBookVolumeSet();
            book.SetBookVolumLists((NBSBookVolumeSet) ThridPartyHelper.parseDatas(volumeString, NBSBookVolumeSet.class));
            book.setNum(ret);
        }
        return book;
    }

    /**
     * 检查是否有书需要更新
     */
    public List<BookNetMark> checkNeedUpdateChapters(String userId, List<BookNetMark> marklist) {
        List<BookNetMark> needUpdatelist = new ArrayList<BookNetMark>();
        // marklist must not be null, because nothing here catches the exception.
        for (BookNetMark mark : marklist) {
            BookNetMark savemarklist = getBookNetMark(userId, mark.book_identity);
            if (savemarklist != null) {
                long oldtime = savemarklist.dput;
                if (oldtime == 0) {
                    savemarklist.moid = mark.moid;
                    savemarklist.vct = mark.vct;
                    savemarklist.dput = mark.dput;
                    saveSingleCloudReadHistory(userId, savemarklist, true);
                    continue;
                }
                if (mark.dput > oldtime) {
                    needUpdatelist.add(mark);
                    saveSingleCloudReadHistory(userId, savemarklist, false);
                } else {
                    savemarklist.dput = mark.dput;
                    savemarklist.moid = mark.moid;
                    savemarklist.vct = mark.vct;
                    saveSingleCloudReadHistory(userId, savemarklist, true);
                }
            }
        }
        return needUpdatelist;
    }

    /**
     * 在后台线程删除书籍的本地缓存文件，完成后回调
     */
    public void deleteLocalCache(final List<BookNetMark> marklist, final NBSApiCallback nbsapicallback) {
        // Runs on a new thread, so nbsapicallback.onFinished is called off the caller's thread. If
        // the loop throws, the callback is never called.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String userid = ApplicationInfo.nbsApi.getUserName();
                for (BookNetMark mark : marklist) {
                    // Clears the whole BOOKLIST table on each pass, whatever the mark is.
                    db.delete("BOOKLIST", null, null);
                    String bookpath = KOCFileUtil.getBookPath(context, userid, mark.book_name);
                    String kocPath = KOCFileUtil.getSingleKocPath(context, userid, mark.book_name);
                    File rootfile = new File(bookpath);
                    if (rootfile.exists()) {
                        boolean result = FileSystem.deleteAllFile(rootfile);
                        MLog.d("Kestrel", "---------call deleteAllFile result----------" + result);
                    }
                    File file = new File(kocPath);
                    if (file.exists()) {
                        boolean result2 = file.delete();
                        MLog.d("Kestrel", "---------call file.delete() result----------" + result2);
                    }
                    // The mark is saved with upload after its files are removed.
                    saveSingleCloudReadHistory(userid, mark, true);
                }
                if (nbsapicallback != null) {
                    nbsapicallback.onFinished(null);
                }
            }
        });
        t.start();
    }


    /**
     * 保存单本书的阅读进度
     * */
    public boolean saveSingleCloudReadHistory(String userId,BookNetMark savemark,boolean shouldupload) {
        try {
            // The download count is recomputed only for marks with cprs == 2. It becomes the
            // smaller of vct and one more than maxIndex. For example, with vct "30" and maxIndex
            // 19, downCount is 20.
            if (savemark != null && savemark.cprs == 2) {
                KOCHeader kocHead = KOCFileUtil.readKocHeader(
                        ApplicationInfo.nbsApi.getUserName(),
                        savemark.book_name, ""
                                + savemark.book_identity);
                if (kocHead != null) {
                    int copyChapterNum = kocHead.maxIndex(Long.toString(savemark.book_identity)) + 1;
                    if (savemark.vct!=null){
                        // A vct that is not an integer throws NumberFormatException. The method
                        // then returns false, and the bookshelf row is not saved.
                        savemark.downCount = Integer
                                .parseInt(savemark.vct) < copyChapterNum ? Integer
                                .parseInt(savemark.vct) : copyChapterNum;
                    }else{
                        savemark.downCount = copyChapterNum;
                    }

                } else {
                    Log.i("quilllog", "-------------KOC文件不存在---------------");
                }
            }
            // Called for every mark, including a null one and marks whose KOC header is missing.
            saveOrUpdateCloudBookShelf(userId, savemark, false, shouldupload);
            return true;
        } catch (Error e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
