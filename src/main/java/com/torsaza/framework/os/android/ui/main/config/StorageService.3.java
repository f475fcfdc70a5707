package com.torsaza.framework.os.android.ui.main.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the NETBOOKSHELF and FENGTUI tables through db. Most methods check that db is
 * open and catch failures, returning an empty, null, zero or false result instead of throwing.
 */
public final class StorageService implements IViewerSettingDao{

    /**
     * These columns are read by position in loadCloudReadHistory and findBookUrlByNetBookId (1
     * URLID, 3 NETBOOKID, 4 NETRECORDID, 5 ISLB, 6 VCT, 7 CPRS, 8 MOID), so the entries must not
     * be reordered. SQLite column names are case-insensitive, so "dput" matches DPUT.
     */
    private static final String[] TABLE_NETBOOKSHELF_URL_FLDS = new String[]{
            "_ID",
            "URLID",
            "BOOKID",
            "NETBOOKID",
            "NETRECORDID",
            "ISLB",
            "VCT",
            "CPRS",
            "MOID",
            "WOID",
            "HEID",
            "CHEID",
            "CWOID",
            "CWOCHID",
            "READERACCESS",
            "dput"
    };

    private SQLiteDatabase db;

    /**
     * CREATE IF NOT EXISTS keeps an existing table and its rows, and the ALTERs that follow bring
     * an older table up to the current columns. Returns false only when CREATE fails.
     */
    private boolean createCloudBookshelfTable() {
        boolean ret = false;
        String sql = "CREATE TABLE IF NOT EXISTS " + "NETBOOKSHELF" + "("
                + "_ID INTEGER PRIMARY KEY autoincrement, "
                + "URLID LONG, "
                + "BOOKID LONG, "
                + "NETBOOKID LONG, "
                + "NETRECORDID LONG, "
                + "USERID TEXT, "
                + "ONLINEBOOKTYPE TEXT, "
                + "VOLUMEUPDATETIME TEXT, "
                + "IMAGEURL TEXT, "
                + "GROUPNAME TEXT, "
                + "ISWR TEXT, "
                + "WRVD TEXT, "
                + "UAT TEXT, "
                + "VCT TEXT, "
                + "VID TEXT, "
                + "VN TEXT, "
                + "OID TEXT, "
                + "ISC TEXT, "
                + "BN TEXT, "
                + "ISLOCK TEXT"
                + ");";
        try {
            this.db.execSQL(sql);
        } catch (Exception e) {
            return ret;
        }

        // 逐个补充新增的列，已存在时忽略异常
        try {
            sql = "ALTER TABLE NETBOOKSHELF ADD COLUMN ISLB LONG";
            this.db.execSQL(sql);
        } catch (Exception e) {
        }
        try {
            sql = "ALTER TABLE NETBOOKSHELF ADD COLUMN ES LONG";
            this.db.execSQL(sql);
        } catch (Exception e) {
        }
        try {
            sql = "ALTER TABLE NETBOOKSHELF ADD COLUMN CPRS LONG";
            this.db.execSQL(sql);
        } catch (Exception e) {
        }

        try {
            sql = "ALTER TABLE NETBOOKSHELF ADD COLUMN MOID LONG";
            this.db.execSQL(sql);
        } catch (Exception e) {
        }
        try {
            sql = "ALTER TABLE NETBOOKSHELF ADD COLUMN DOWNCOUNT INTEGER";
            this.db.execSQL(sql);
        } catch (Exception e) {
        }
        try {
            sql = "ALTER TABLE NETBOOKSHELF ADD COLUMN WOID TEXT";
            this.db.execSQL(sql);
        } catch (Exception e) {
        }
        try {
            sql = "ALTER TABLE NETBOOKSHELF ADD COLUMN HEID TEXT";
            this.db.execSQL(sql);
        } catch (Exception e) {
        }
        try {
            sql = "ALTER TABLE NETBOOKSHELF ADD COLUMN CHEID TEXT";
            this.db.execSQL(sql);
        } catch (Exception e) {
        }
        try {
            sql = "ALTER TABLE NETBOOKSHELF ADD COLUMN CWOID TEXT";
            this.db.execSQL(sql);
        } catch (Exception e) {
        }
        try {
            sql = "ALTER TABLE NETBOOKSHELF ADD COLUMN  CWOCHID TEXT";
            this.db.execSQL(sql);

            sql = "ALTER TABLE NETBOOKSHELF ADD COLUMN  READERACCESS INTEGER";
            this.db.execSQL(sql);
        } catch (Exception e) {
        }
        try {
            sql = "ALTER TABLE NETBOOKSHELF ADD COLUMN DPUT TEXT";
            this.db.execSQL(sql);
        } catch (Exception e) {
        }

        return true;
    }

    private static final String[] TABLE_FENGTUI_FLDS = new String[]{
            "_ID",
            "BANNER_ID",
            "COVER",//图片地址
            "TYPE",
            "GOURL",
            "EXTRA",
            "CNAME",
            "XID"
    };

    /**
     * 根据banner的id查询
     */
    public List<NBSAdInfo> findAdinfoById(String bannerId) {
        // The result is never null. It is empty for an empty id, a closed db or an error.
        List<NBSAdInfo> listSearch = new ArrayList<NBSAdInfo>();

        if (StringUtil.isEmpty(bannerId))
            return listSearch;
        try {
            if (this.db == null || !this.db.isOpen())
                return listSearch;

            String where = TABLE_FENGTUI_FLDS[1] + "=?";
            Cursor cu = db.query("FENGTUI", TABLE_FENGTUI_FLDS, where, new String[]{bannerId}, null, null, null);
            cu.moveToFirst();
            while (!cu.isAfterLast()) {
                NBSAdInfo adinfo = new NBSAdInfo();
                // The indices follow TABLE_FENGTUI_FLDS (2 COVER, 4 GOURL, 5 EXTRA, 6 CNAME, 7
                // XID).
                adinfo.coverUrl = cu.getString(2);
                adinfo.goUrl = cu.getString(4);
                adinfo.extra = cu.getString(5);
                adinfo.categoryName = cu.getString(6);
                adinfo.id = cu.getLong(7);
                listSearch.add(adinfo);

                cu.moveToNext();
            }
            cu.close();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return listSearch;
    }

    /**
     * 根据bannerid删除
     */
    public void deletByBannerId(String bannerId) {

        if (StringUtil.isEmpty(bannerId))
            return;
        try {
            if (this.db == null || !this.db.isOpen())
                return;

            String where = TABLE_FENGTUI_FLDS[1] + "=?";
            db.delete("FENGTUI", where, new String[]{bannerId});
        } catch (Exception e) {
        }

    }

    /**
     * 储存banner列表（先删除该bannerid下的旧数据）
     */
    public void saveBannerS(String bannerId, List<NBSAdInfo> listS) {
        // A null or empty list returns before the delete, so the stored rows for this banner stay
        // as they were.
        if (listS == null || listS.size() == 0)
            return;
        if (StringUtil.isEmpty(bannerId))
            return;

        // Old rows of this banner are removed before the inserts, so the saved list replaces the
        // old one. If an insert throws midway, the banner keeps only the rows inserted before it.
        deletByBannerId(bannerId);
        try {
            if (db == null || !db.isOpen())
                return;
            for (NBSAdInfo info : listS) {

                ContentValues values = new ContentValues();

                values.put(TABLE_FENGTUI_FLDS[1], bannerId);
                // Empty fields are left out, so their columns stay NULL and read back as null.
                if (!StringUtil.isEmpty(info.coverUrl))
                    values.put(TABLE_FENGTUI_FLDS[2], info.coverUrl);
                if (!StringUtil.isEmpty(info.type))
                    values.put(TABLE_FENGTUI_FLDS[3], info.type);
                if (!StringUtil.isEmpty(info.goUrl))
                    values.put(TABLE_FENGTUI_FLDS[4], info.goUrl);
                if (!StringUtil.isEmpty(info.extra))
                    values.put(TABLE_FENGTUI_FLDS[5], info.extra);
                if (!StringUtil.isEmpty(info.categoryName))
                    values.put(TABLE_FENGTUI_FLDS[6], info.categoryName);
                values.put(TABLE_FENGTUI_FLDS[7], info.id);


                db.insert("FENGTUI", TABLE_FENGTUI_FLDS[0], values);
            }
        } catch (Exception e) {
        }
    }

    private static final String TABLE_NETBOOKSHELF_DOWNCOUNT_FLD[] = new String[]{
            "DOWNCOUNT"
    };

    /**
     * 更新书籍的下载数，并将CPRS置为2
     */
    public boolean insertDownCounts(String netBookId, String userId, int downCount) {
        boolean isSuccess = false;
        if (netBookId == null)
            return isSuccess;
        try {
            // A null db throws here, and the catch makes the result false.
            if (this.db.isOpen()) {
                ContentValues values = new ContentValues();
                // Only an existing row is updated. For a book not on the shelf nothing is inserted
                // and false is returned. CPRS is set to 2 in the same update as the count.
                if (hasTheBook(netBookId, userId)) {
                    values.put(TABLE_NETBOOKSHELF_DOWNCOUNT_FLD[0], downCount);
                    values.put(TABLE_NETBOOKSHELF_CPRS_FLD[0], 2);
                    String where = "NETBOOKID=? and USERID=?";
                    db.update("NETBOOKSHELF", values, where, new String[]{netBookId, String.valueOf(userId)});
                    isSuccess = true;
                }

            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public boolean updateCPRS(NBSBookInfo nbsBookInfo, String userId) {
        boolean isSuccess = false;
        if (nbsBookInfo == null)
            return isSuccess;
        try {
            if (this.db.isOpen()) {
                ContentValues values = new ContentValues();
                if (hasTheBook(nbsBookInfo.id, userId)) {
                    values.put(TABLE_NETBOOKSHELF_CPRS_FLD[0], nbsBookInfo.cprs);
                    values.put(TABLE_NETBOOKSHELF_ES_FLD[0], nbsBookInfo.es);
                    String where = "NETBOOKID=? and USERID=?";
                    db.update("NETBOOKSHELF", values, where, new String[]{nbsBookInfo.id, String.valueOf(userId)});
                    isSuccess = true;
                }

            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * 是否存在这本书
     */
    public boolean hasTheBook(String netBookId, String userId) {

        // Returns true as soon as one row matches. A null id, a closed db or an error gives false.
        boolean isHave = false;
        try {
            if (this.db == null || !this.db.isOpen() || netBookId == null)
                return false;

            // userId goes through String.valueOf, so a null userId becomes the text "null" and
            // matches only rows stored with that text. The same holds for every query below that
            // wraps its arguments this way.
            String where = "NETBOOKID=? and USERID=?";


            Cursor cu = db.query("NETBOOKSHELF", TABLE_NETBOOKSHELF_DOWNCOUNT_FLD, where, new String[]{netBookId, String.valueOf(userId)}, null, null, null);
            cu.moveToFirst();
            if (!cu.isAfterLast()) {
                isHave = true;
            }
            cu.close();

            return isHave;
        } catch (Error e) {

        } catch (Exception e) {

        }

        return isHave;
    }

    /**
     * 获取这本书的当前下载数
     */
    public int getTheBookDownCount(String netBookId, String userId) {
        // The result is 0 both when no row exists and when DOWNCOUNT is NULL.
        int downCount = 0;
        try {
            if (this.db == null || !this.db.isOpen() || netBookId == null)
                return downCount;

            String where = "NETBOOKID=? and USERID=?";


            Cursor cu = db.query("NETBOOKSHELF", TABLE_NETBOOKSHELF_DOWNCOUNT_FLD, where, new String[]{netBookId, String.valueOf(userId)}, null, null, null);
            cu.moveToFirst();
            if (!cu.isAfterLast()) {
                downCount = cu.getInt(0);
            }
            cu.close();

            return downCount;
        } catch (Error e) {

        } catch (Exception e) {
            return downCount;
        }

        return downCount;
    }

    /**
     * 清除云历史表
     */
    public void clearCloudTable() {
        // Removes the rows of every user, then empties the in-memory list. If the delete throws,
        // the list is left as it is.
        try {
            db.delete("NETBOOKSHELF", null, null);
            if (ApplicationInfo.cloudHistory != null)
                ApplicationInfo.cloudHistory.clear();
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    @Override
    public ReadHistory loadCloudReadHistory(String userId) {
        ReadHistory cloudHistory = new ReadHistory();
        if (StringUtil.isEmpty(userId))
            return cloudHistory;
        try {
            if (cloudHistory == null || this.db == null || !this.db.isOpen())
                return cloudHistory;

            // The ORDER BY rides inside the selection string, which SQLite places after WHERE, so
            // rows come back in _ID order. Rows with URLID 0 or with no matching BookUrl are
            // skipped.
            String where = "USERID=? order by _ID asc";


            Cursor cu = db.query("NETBOOKSHELF", TABLE_NETBOOKSHELF_URL_FLDS, where, new String[]{userId}, null, null, null);
            cu.moveToFirst();
            while (!cu.isAfterLast()) {
                long recodUrlId = cu.getLong(1);
                long netBookId = cu.getLong(3);
                long recodId = cu.getLong(4);
                long islb = cu.getLong(5);
                String vct = cu.getString(6);
                long cprs = cu.getLong(7);
                long moid = cu.getLong(8);
                BookUrl bookUrl = null;
                if (recodUrlId > 0) {
                    bookUrl = findBookUrlById(recodUrlId);
                }


                if (bookUrl != null) {
                    bookUrl.netBookId = netBookId;
                    bookUrl.netRecodId = recodId;
                    bookUrl.isUpdated = islb == 1;
                    bookUrl.vct = vct;
                    bookUrl.cprs = cprs;
                    bookUrl.moid = moid;
                    cloudHistory.add(bookUrl);
                }
                cu.moveToNext();
            }
            cu.close();

            return cloudHistory;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return cloudHistory;
    }

    /**
     * 获得封面图片地址
     */
    public String getBookFaceUrl(String userId, long netBookId) {
        String imageUrl = null;
        if (StringUtil.isEmpty(userId))
            return imageUrl;
        try {

            if (db == null || !db.isOpen())
                return imageUrl;

            // netBookId is a long, so inlining it as text keeps the SQL well formed; only userId
            // is bound. The first matching row wins.
            String where = "USERID=? and NETBOOKID=" + Long.toString(netBookId);
            String[] type = new String[]{
                    "IMAGEURL"
            };

            Cursor cu = db.query("NETBOOKSHELF", type, where, new String[]{userId}, null, null, null);
            cu.moveToFirst();
            if (!cu.isAfterLast()) {
                imageUrl = cu.getString(0);

            }
            cu.close();

            return imageUrl;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return imageUrl;
    }

    /**
     * Removes any stored row for this Url, saves the mark, then adds the Url to
     * ApplicationInfo.cloudHistory. The Url is added even when the save returns false. Nothing
     * changes unless the in-memory list exists.
     */
    public void addBookToCloudSheets(String userId,BookNetMark bookNetMark, boolean iswr) {
        if (bookNetMark == null || bookNetMark.Url == null || ApplicationInfo.cloudHistory == null || db == null|| StringUtil.isEmpty(userId))
            return;


        //检查是否有这本历史，如果有，做删除
        deletCloudBookShelfOneBook(userId,bookNetMark.Url);

        //保存历史
        saveOrUpdateCloudBookShelf(userId,bookNetMark, iswr, false);

        //加入快速访问表中
        ApplicationInfo.cloudHistory.add(bookNetMark.Url);

    }

    /**
     * 根据netBookid查找BookUrl
     */
    public BookUrl findBookUrlByNetBookId(String userId,long netId) {

        BookUrl bookUrl = null;
        if (StringUtil.isEmpty(userId))
            return bookUrl;
        try {
            if (db == null || !db.isOpen())
                return bookUrl;

            String where = "USERID=? and NETBOOKID=" + Long.toString(netId);
            Cursor cu = db.query("NETBOOKSHELF", TABLE_NETBOOKSHELF_URL_FLDS, where, new String[]{userId}, null, null, null);
            cu.moveToFirst();


            // Only the first matching row is used.
            if (cu.getCount() > 0) {
                long recodUrlId = cu.getLong(1);
                long netBookId = cu.getLong(3);
                long recodId = cu.getLong(4);
                long islb = cu.getLong(5);
                String vct = cu.getString(6);

                if (recodUrlId > 0) {
                    bookUrl = findBookUrlById(recodUrlId);
                }


                if (bookUrl != null) {
                    bookUrl.netBookId = netBookId;
                    bookUrl.netRecodId = recodId;
                    bookUrl.isUpdated = islb == 1;
                    bookUrl.vct = vct;

                }
            }
            cu.close();

            return bookUrl;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return bookUrl;
    }

    /**
     * 根据netBookid查找netbookmark
     */
    public BookNetMark getBookNetMark(String userId,long bookId) {
        BookNetMark netMark = null;
        if (StringUtil.isEmpty(userId))
            return netMark;
        try {

            if (db == null || !db.isOpen())
                return netMark;

            String where = "USERID=? and NETBOOKID=" + bookId;


            Cursor cu = db.query("NETBOOKSHELF", TABLE_NETBOOKSHELF_FLDS, where, new String[]{userId}, null, null, null);
            cu.moveToFirst();
            if (!cu.isAfterLast()) {
                netMark = new BookNetMark();
                // The indices follow the order of TABLE_NETBOOKSHELF_FLDS, and index 4 is not
                // read. ES comes from a second query keyed by NETBOOKID.
                netMark.Url.id = cu.getLong(0);
                netMark.Url.bookId = cu.getLong(1);
                netMark.book_identity = cu.getLong(2);
                netMark.recodId = cu.getLong(3);
                netMark.online_book_type = cu.getString(5);
                netMark.volume_update_time = cu.getString(6);
                netMark.front_image_url = cu.getString(7);
                netMark.group_name = cu.getString(8);
                String islbStr = cu.getString(9);
                if (!StringUtil.isEmpty(islbStr)) {
                    // A non-numeric value throws here. The catch then returns the mark with only
                    // the fields read so far.
                    netMark.is_lock = Integer.parseInt(islbStr);

                }
                netMark.iswr = cu.getString(10);
                netMark.wrvd = cu.getString(11);
                netMark.uat = cu.getString(12);
                netMark.vct = cu.getString(13);
                netMark.Url.vct=netMark.vct;

                netMark.vid = cu.getString(14);
                netMark.vn = cu.getString(15);
                netMark.oid = cu.getString(16);
                netMark.isc = cu.getString(17);
                netMark.book_name = cu.getString(18);
                // Any non-zero value in column 19 counts as updated.
                netMark.Url.isUpdated = cu.getLong(19) == 0 ? false : true;
                netMark.es = getBookEs(userId,Long.toString(bookId));
                netMark.cprs = cu.getLong(21);
                netMark.downCount = cu.getInt(20);
                netMark.moid = cu.getLong(22);
                netMark.woid = cu.getString(23);
                netMark.heid = cu.getString(24);
                netMark.cheid = cu.getString(25);
                netMark.cwoid = cu.getString(26);
                netMark.cwochid = cu.getString(27);
                netMark.readeraccess = cu.getInt(28);
                netMark.dput = cu.getLong(29);
            }
            cu.close();

            return netMark;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return netMark;
    }

    private static final String TABLE_NETBOOKSHELF_ES_FLD[] = new String[]{
            "ES"
    };

    /**
     * 获得一本书的ES字段
     */
    public String getBookEs(String userId,String bookId) {

        String es = null;
        try {
            if (db == null || !db.isOpen())
                return es;

            String where = "USERID=? and NETBOOKID=?";


            Cursor cu = db.query("NETBOOKSHELF", TABLE_NETBOOKSHELF_ES_FLD, where, new String[]{String.valueOf(userId), String.valueOf(bookId)}, null, null, null);
            cu.moveToFirst();
            if (!cu.isAfterLast()) {
                es = cu.getString(0);

            }

            cu.close();

            return es;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return es;
    }

    private static final String TABLE_NETBOOKSHELF_CPRS_FLD[] = new String[]{
            "CPRS"
    };

    /**
     * 根据BOOKID获得一本书的CPRS值
     */
    public int getBookCprs(String userId,long bookId) {

        int market = 0;
        try {
            if (db == null || !db.isOpen())
                return market;

            // Keyed by BOOKID, while getBookCprsByNetBookId keys by NETBOOKID. Returns 0 when no
            // row matches or on error.
            String where = "USERID=? and BOOKID=" + Long.toString(bookId);


            Cursor cu = db.query("NETBOOKSHELF", TABLE_NETBOOKSHELF_CPRS_FLD, where, new String[]{String.valueOf(userId)}, null, null, null);
            cu.moveToFirst();
            if (!cu.isAfterLast()) {
                market = cu.getInt(0);

            }

            cu.close();

            return market;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return market;
    }

    public int getBookCprsByNetBookId(String userId,String netBookId) {

        int market = 0;
        try {
            if (db == null || !db.isOpen())
                return market;

            String where = "USERID=? and NETBOOKID=?";


            Cursor cu = db.query("NETBOOKSHELF", TABLE_NETBOOKSHELF_CPRS_FLD, where, new String[]{String.valueOf(userId), String.valueOf(netBookId)}, null, null, null);
            cu.moveToFirst();
            if (!cu.isAfterLast()) {
                market = cu.getInt(0);

            }

            cu.close();

            return market;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return market;
    }

    /**
     * 根据BOOKID获取一本书的下载数
     */
    public int getBookDownCounts(String userId,long bookId) {

        int market = 0;
        try {
            if (db == null || !db.isOpen())
                return market;

            String where = "USERID=? and BOOKID=" + Long.toString(bookId);


            Cursor cu = db.query("NETBOOKSHELF", TABLE_NETBOOKSHELF_DOWNCOUNT_FLD, where, new String[]{String.valueOf(userId)}, null, null, null);
            cu.moveToFirst();
            if (!cu.isAfterLast()) {
                market = cu.getInt(0);

            }

            cu.close();

            return market;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return market;
    }

    @Override
    public boolean saveCloudReadHistory(String userId,List<BookNetMark> listCloud) {
        try {
            if (listCloud == null || !db.isOpen())
                return false;

            if (StringUtil.isEmpty(userId))
                return false;

            // Walks the list from the end, so when rows are newly inserted the last element gets
            // the smallest _ID and comes first in the _ID order used by loadCloudReadHistory.
            for (int i = listCloud.size() - 1; i >= 0; i--) {
                BookNetMark netMark = listCloud.get(i);
                if (netMark == null)
                    continue;

                // CPRS 2 is the value insertDownCounts stores along with a download count. For
                // such books the count is rebuilt from the local KOC header instead of taken from
                // the incoming mark.
                if (netMark.cprs == 2) {
                    KOCHeader koc = KOCFileUtil.readKocHeader(ApplicationInfo.nbsApi.getUserName(), netMark.book_name, netMark.book_identity + "");
                    if (koc != null) {
                        // The count is the highest stored index plus one, capped at vct. Example:
                        // maxIndex 41 gives 42; with vct "30" the stored count becomes 30.
                        int count = koc.maxIndex(Long.toString(netMark.book_identity)) + 1;
                        // A vct that is not an integer throws here. The catch then returns false,
                        // and the elements not yet visited are not saved.
                        if (netMark.vct != null)
                            if (Integer.parseInt(netMark.vct) < count) {
                                count = Integer.parseInt(netMark.vct);
                            }
                        netMark.downCount = count;
                    } else {
                        Log.i("yanlog", "-------------KOC文件不存在---------------");
                    }
                }
                saveOrUpdateCloudBookShelf(userId,netMark, false, false);

            }
            return true;
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * 保存和更新NetBookMark
     */
    @Override
    public boolean saveOrUpdateCloudBookShelf(String userId,BookNetMark netMark, boolean iswr, boolean onlyUpData) {
        boolean isSave = false;
        // A row needs a positive netBookId and a non-empty user id. A mark failing either check is
        // not saved, and false is returned.
        if (netMark == null || netMark.Url == null || !db.isOpen() || netMark.Url.netBookId <= 0|| StringUtil.isEmpty(userId))
            return isSave;

        BookUrl url = netMark.Url;

        // compareUpdateBookUrl decides whether anything is written, and true is returned only in
        // that case. A Url flagged isNeedUpload gets the partial-column update.
        if (compareUpdateBookUrl(userId,url, iswr)) {
            //需要上传时只做部分更新
            if (url.isNeedUpload) {
                updateNetMarkPartColum(userId,netMark, iswr, onlyUpData);
            } else {
                updateNetMarkAllColum(userId, netMark, iswr, onlyUpData);
            }
            isSave = true;
        }
        return isSave;

    }
}
