package com.torsaza.framework.os.android.ui.main.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.HtmlSetting;
import com.torsaza.framework.model.viewer.config.HyperLinkTheme;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.PicNormalSetting;
import com.torsaza.framework.model.viewer.config.SelectionTheme;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.UpdateSetting;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.charge.ChargeRemember;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * Keeps viewer settings in SharedPreferences (sp read, spe written) and reading, upload,
 * batch-download and purchased-chapter records in SQLite (db). Both must be set up before any
 * instance method runs.
 */
public final class StorageService implements IViewerSettingDao {

    // 上传项记录表字段
    private static final String[] TABLE_UPLOAD_FLDS = new String[]{
            "book_id",         // 在数据库中分配的id号
            "book_name",    // 书名或文件路径等
            "book_progress",    // 阅读位置的百分比位置
            "book_readtime",    // 读完当前页的时间
            "book_author",        // 作者
            "book_channel"        // 所属书店
    };

    // 批量下载字段
    private static final String[] TABLE_BD_FLDS = new String[]{
            "_id",
            "user_name",
            "book_id",
            "vcount",
            "isremember"
    };

    /**
     * Column order fixes the cursor indices used below: 0 CHAPTER, 2 VOLUMENAME … 8 PURCHASETYPE,
     * 9 HASPAY. Index 1 (BOOKID) is never read.
     */
    private static final String[] TABLE_BOUGHT_VOLUMS_FLDS = new String[]{
            "CHAPTER",
            "BOOKID",
            "VOLUMENAME",
            "FILEEXT",
            "WORDS",
            "SIZE",
            "DOWNLOADTYPE",
            "VOLUMEID",
            "PURCHASETYPE",
            "HASPAY"
    };


    private SQLiteDatabase db;
    private SharedPreferences sp;
    private SharedPreferences.Editor spe;

    /**
     * Written by findBookVolums and left for callers to read afterwards.
     */
    int lastIndex = 0;

    private void loadNeightModeSetting(ViewerSetting setting) {
        boolean resetTheme = false;
        TextBackground bkg = setting.txtNeightTheme.bkg;
        // The fill mode goes through the string-based getInt, while the other ints in this method
        // use native sp.getInt. The writer must store each key in the matching form.
        bkg.bkcFillMode = getInt("neight_txt_set_theme_bkg_color_fill_mode_v2", bkg.bkcFillMode);
        bkg.bkColor = sp.getInt("neight_txt_set_theme_bkg_color_v2", bkg.bkColor);
        bkg.useImage = sp.getBoolean("neight_txt_set_theme_bkg_use_img_v2", bkg.useImage);
        if (bkg.useImage) {
            bkg.imgName = sp.getString("neight_txt_set_theme_bkg_img_v2", bkg.imgName);
            // && binds tighter than ||: the theme resets when the image name is missing, or when
            // it is neither a built-in resource (-1) nor an existing file.
            if (bkg.imgName == null || bkg.getBkImageRes() == -1 && !FileSystem.fileIsExist(bkg.imgName)) {
                resetTheme = true;
            }
        }
        TextFont font = setting.txtNeightTheme.font;
        font.isBold = sp.getBoolean("neight_txt_set_theme_font_bold", font.isBold);
        font.renderQuality = getInt("neight_txt_set_theme_font_render_quality", font.renderQuality);
        font.name = sp.getString("neight_txt_set_theme_font_name", font.name);
        font.isAntiFlicker = sp.getBoolean("neight_txt_set_theme_font_anti_flicker", font.isAntiFlicker);
        font.withShadow = sp.getBoolean("neight_txt_set_theme_font_shadow", font.withShadow);
        font.size = sp.getInt("neight_txt_set_theme_font_size_v2", font.size);
        font.rowGap = sp.getInt("neight_txt_set_theme_font_row_gap", font.rowGap);
        font.color = sp.getInt("neight_txt_set_theme_font_color_v2", font.color);

        // The reset applies template 3 to txtTheme, after the night font values have been loaded.
        if (resetTheme) setting.txtTheme.setThemeTemplate(3);

        HyperLinkTheme lt = setting.txtNeightTheme.linkTheme;
        lt.txtLinkColor = sp.getInt("neight_txt_set_theme_link_tc", lt.txtLinkColor);
        lt.imgLinkColor = sp.getInt("neight_txt_set_theme_link_ic", lt.imgLinkColor);
        lt.clickedLinkColor = sp.getInt("neight_txt_set_theme_link_cc", lt.clickedLinkColor);

        SelectionTheme st = setting.txtNeightTheme.selTheme;
        st.bkgColor = sp.getInt("neight_txt_set_theme_sel_bkc", st.bkgColor);
        st.txtColor = sp.getInt("neight_txt_set_theme_sel_tc", st.txtColor);
        st.annoBkgColor = sp.getInt("neight_txt_set_theme_anno_bkc", st.annoBkgColor);
        // Without a stored night value, the night screen light follows the global screen light.
        setting.txtNeightTheme.screenLight = sp.getInt("neight_screenlight", setting.globSetting.screenLight);
    }

    private void loadPicSetting(ViewerSetting setting) {
        PicNormalSetting pns = setting.picSetting;
        // Stored values outside -128..127 wrap when cast to byte.
        pns.picOpenMode = (byte) getInt("pic_set_open_mode", pns.picOpenMode);
        pns.picAlignMode = (byte) getInt("pic_set_align_mode", pns.picAlignMode);
        pns.keepLastZoomScale = sp.getBoolean("pic_set_comic_mode", pns.keepLastZoomScale);
    }

    private void loadHtmlSetting(ViewerSetting setting) {
        HtmlSetting hs = setting.htmlSetting;
        hs.autoFitScreenWidth = sp.getBoolean("html_set_auto_fit_screen_width", hs.autoFitScreenWidth);
        hs.blockNetworkImage = sp.getBoolean("html_set_block_network_image", hs.blockNetworkImage);
        hs.isTextMode = sp.getBoolean("html_set_is_text_mode", hs.isTextMode);
        hs.showZoomInControls = sp.getBoolean("html_set_show_zoom_controls", hs.showZoomInControls);
        hs.scale = sp.getInt("html_set_scale", hs.scale);
    }

    private void loadNetSetting(ViewerSetting setting) {
        UpdateSetting us = setting.updateSetting;
        us.lastUpdateTime = sp.getLong("update_time", us.lastUpdateTime);
        us.shelfShowMode = sp.getLong("shelf_show_mode", us.shelfShowMode);
        us.lastCheckNotificationTime = sp.getLong("check_notification_time", us.lastCheckNotificationTime);
        // Without a stored value the bookstore entry time defaults to now, not to the current
        // field value.
        us.lastEnterBookStoreTime = sp.getLong("enter_bookstore_time", System.currentTimeMillis());
        // Defaults to 0 when never stored, ignoring the value already in the setting.
        us.lastUploadBookTime = sp.getLong("check_upload_book_time", 0);
    }

    public static String readPreferences(Context ctx, String prefsName, String key, String defVal) {
        // Returns null, not defVal, when the file name or key is empty.
        if (StringUtil.isEmpty(prefsName) || StringUtil.isEmpty(key)) return null;
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString(key, defVal);
    }

    public static boolean writePreferences(Context ctx, String prefsName, String key, String val) {
        // commit writes synchronously and reports whether the write reached storage.
        if (StringUtil.isEmpty(prefsName) || StringUtil.isEmpty(key)) return false;
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putString(key, val);
        return spe.commit();
    }

    public static float readBookStoreSetting(Context ctx, String key, float defVal) {
        SharedPreferences prefs = ctx.getSharedPreferences("bookstore_version", Context.MODE_PRIVATE);
        return prefs.getFloat(key, defVal);
    }

    public static boolean writeBookStoreSetting(Context ctx, String key, float val) {
        SharedPreferences prefs = ctx.getSharedPreferences("bookstore_version", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putFloat(key, val);
        return spe.commit();
    }

    public static long readBookListTips(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("bookstore_version", Context.MODE_PRIVATE);
        return prefs.getLong("booklist_click_time", 0L);
    }

    public static boolean writeBookListTips(Context ctx, long time) {
        SharedPreferences prefs = ctx.getSharedPreferences("bookstore_version", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putLong("booklist_click_time", time);
        return spe.commit();
    }

    public static String readUserPhone(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        return prefs.getString("phone", "");
    }

    public static boolean writeUserPhone(Context ctx, String phone) {
        SharedPreferences prefs = ctx.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putString("phone", phone);
        return spe.commit();
    }

    public static int readIPSetting(Context ctx, int defVal) {
        SharedPreferences prefs = ctx.getSharedPreferences("ip_address", Context.MODE_PRIVATE);
        return prefs.getInt("test_ip_v6", defVal);
    }

    public static boolean writeIPSetting(Context ctx, int ipVal) {
        SharedPreferences prefs = ctx.getSharedPreferences("ip_address", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putInt("test_ip_v6", ipVal);
        return spe.commit();
    }


    public static boolean readNewIconMenuSeting(Context ctx, boolean defaultVal) {
        SharedPreferences prefs = ctx.getSharedPreferences("bkshelf_menu", Context.MODE_PRIVATE);
        return prefs.getBoolean("isshow", defaultVal);
    }

    public static boolean writeNewIconMenuSeting(Context ctx, boolean isshow) {
        SharedPreferences prefs = ctx.getSharedPreferences("bkshelf_menu", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putBoolean("isshow", isshow);
        return spe.commit();
    }


    public static boolean readShelfStyle(Context ctx, boolean defaultVal) {
        SharedPreferences prefs = ctx.getSharedPreferences("shelfstyle", Context.MODE_PRIVATE);
        return prefs.getBoolean("islist", defaultVal);
    }

    public static boolean writeShelfStyle(Context ctx, boolean islist) {
        SharedPreferences prefs = ctx.getSharedPreferences("shelfstyle", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putBoolean("islist", islist);
        return spe.commit();
    }

    // SharedPreferences helpers: values are stored as strings
    private int getInt(String key, int defVal) {
        // Keys read here must have been stored as strings, as putInt does. A key stored with
        // sp.putInt makes getString throw ClassCastException, and a non-numeric string makes
        // parseInt throw NumberFormatException.
        String val = sp.getString(key, Integer.toString(defVal));
        return Integer.parseInt(val);
    }

    private void putInt(String key, int val) {
        spe.putString(key, Integer.toString(val));
    }

    private boolean getBoolean(String key, boolean defVal) {
        String val = sp.getString(key, Boolean.toString(defVal));
        return Boolean.parseBoolean(val);
    }

    private void putBoolean(String key, boolean val) {
        spe.putString(key, Boolean.toString(val));
    }

    private boolean createUploadBookTable() {
        String sql = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ").append("upload_book").append("(")
                .append("book_id INTEGER PRIMARY KEY autoincrement, ")  // 由系统自动分配
                .append("book_name TEXT, ")                                // 书名或者文件路径
                .append("book_progress TEXT, ")                    // 阅读位置的百分比位置
                .append("book_readtime TEXT, ")                    // 本次阅读结束的时间
                .append("book_author TEXT, ")                            // 作者
                .append("book_channel TEXT);")                                 // 所属书店
                .toString();

        // Failure is reported only as false; the exception is discarded.
        try {
            db.execSQL(sql);
            return true;
        } catch (Exception e) {
        }
        return false;
    }


    public ReadHistory readUpload() {
        ReadHistory lhs = new ReadHistory();
        try {
            if (db != null && db.isOpen()) {
                Cursor c = db.query("upload_book", TABLE_UPLOAD_FLDS,
                        null, null, null, null, null);
                // book_progress is TEXT. A null or non-numeric value throws inside the loop, and
                // the catch returns the rows collected so far.
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    BookUrl bu = new BookUrl();
                    bu.lastReadBmc = new BookmarkWithContent();
                    bu.id = c.getInt(0);
                    bu.url = c.getString(1);
                    String progress = c.getString(2);
                    bu.lastReadBmc.percent = Float.parseFloat(progress);
                    bu.lastReadDate = c.getString(3);
                    lhs.add(bu);
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error r) {
            r.printStackTrace();
        }
        return lhs;
    }

    public void addUpload(BookUrl bu) {
        // db must already be assigned: only isOpen is checked, not null.
        if (bu == null || !db.isOpen()) return;
        ContentValues cv = new ContentValues();
        String progress = Float.toString(bu.lastReadBmc.percent);
        cv.put("book_name", bu.url);
        cv.put("book_progress", progress);
        cv.put("book_readtime", bu.lastReadDate);
        // book_id is left out so autoincrement assigns it; "book_id" is only the null-column hack
        // for an empty row. Author and channel are never written.
        db.insert("upload_book", "book_id", cv);
    }

    public void updateUpload(BookUrl bu) {
        if (bu == null || !db.isOpen()) return;
        ContentValues cv = new ContentValues();
        String progress = Float.toString(bu.lastReadBmc.percent);
        cv.put("book_name", bu.url);
        cv.put("book_progress", progress);
        cv.put("book_readtime", bu.lastReadDate);
        // Rows are matched by bu.id, which must be the id readUpload loaded.
        db.update("upload_book", cv, "book_id=" + Long.toString(bu.id), null);
    }

    private boolean createBatchDownloadTable() {
        String sql = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ").append("batch_download_count").append("(")
                .append("_id INTEGER PRIMARY KEY autoincrement, ")  // 由系统自动分配
                .append("user_name TEXT, ")                                // 用户名
                .append("book_id LONG, ")                                // 书id
                .append("vcount LONG, ")                                // 批量下载数
                .append("isremember LONG);")                             // 是否记住
                .toString();

        try {
            db.execSQL(sql);
            return true;
        } catch (Exception e) {
        }
        return false;
    }


    public ChargeRemember findBookBatchDownloadNum(String phone, long bookId) {
        ChargeRemember cr = new ChargeRemember();
        try {
            if (db != null && db.isOpen()) {
                String sb = "user_name=? and " +
                        "book_id=" + Long.toString(bookId);
                Cursor c = db.query("batch_download_count", TABLE_BD_FLDS,
                        sb, new String[]{String.valueOf(phone)}, null, null, null);
                // With no matching row, moveToFirst leaves the cursor empty and getLong throws.
                // The catch then returns the fresh ChargeRemember with its default values.
                if (c != null) {
                    c.moveToFirst();
                    cr.num = c.getLong(3);
                    cr.remember = c.getLong(4);
                    c.close();
                    return cr;
                }
            }
        } catch (Exception e) {
        }
        return cr;
    }

    public void updateBookBatchDownloadNum(String phone, long bookId, long vnum, long isRemeber) {
        int id = -1;
        try {
            if (db != null && db.isOpen()) {
                String sb = "user_name=? and " +
                        "book_id=" + Long.toString(bookId);
                Cursor c = db.query("batch_download_count", TABLE_BD_FLDS,
                        sb, new String[]{String.valueOf(phone)}, null, null, null);
                // No matching row makes getInt throw, so id stays -1 and the row is inserted; an
                // existing row is updated by _id. This makes the method an upsert per user and
                // book.
                if (c != null) {
                    c.moveToFirst();
                    id = c.getInt(0);
                    c.close();
                }
            }
        } catch (Exception r) {
            id = -1;
        }
        ContentValues cv = new ContentValues();
        cv.put("user_name", phone);
        cv.put("book_id", bookId);
        cv.put("vcount", vnum);
        cv.put("isremember", isRemeber);
        try {
            // Insert or update errors are discarded, so callers cannot tell whether the count was
            // saved.
            if (id < 0)
                db.insert("batch_download_count", "_id", cv);
            else
                db.update("batch_download_count", cv, "_id=" + Long.toString(id), null);
        } catch (Exception e) {
        }
    }

    public void deletBookBatchDownloadNum(String phone, long bookId) {
        // An empty phone deletes nothing, even though other queries match rows stored under other
        // user names.
        if(StringUtil.isEmpty(phone)) return;
        try {
            if (db != null && db.isOpen()) {
                String sb = "user_name=? and " +
                        "book_id=" + Long.toString(bookId);
                db.delete("batch_download_count", sb, new String[]{phone});
            }
        } catch (Exception e) {}
    }

    public void deletBookBatchDownloadNum(String phone) {
        if(StringUtil.isEmpty(phone)) return;
        try {
            if (db != null && db.isOpen()) {
                String sb = "user_name=?";
                db.delete("batch_download_count", sb, new String[]{phone});
            }
        } catch (Exception e) {}
    }


    private boolean createListTable() {
        // Returns early when BOOKLIST already exists, so later column changes here never reach an
        // existing table.
        boolean exist = tableIsExist("BOOKLIST");
        if (exist) {
            return true;
        }
        StringBuilder sb = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ").append("BOOKLIST").append("(")
                .append("_ID INTEGER PRIMARY KEY autoincrement, ") // 由系统自动分配
                .append("USERID TEXT, ") // 用户标识
                .append("BOOKID LONG, ") // 书id
                .append("CHAPTER INTEGER, ") // 书frg号
                .append("VOLUMENAME TEXT, ") // frg名称
                .append("FILEEXT TEXT, ") // 后缀名
                .append("WORDS INTEGER, ") // 字数
                .append("SIZE INTEGER, ") // 大小
                .append("DOWNLOADTYPE INTEGER, ")// 下载类型
                .append("VOLUMEID TEXT, ") // frgid
                .append("HASPAY INTEGER, ")  // 是否已支付
                .append("PURCHASETYPE INTEGER); "); // 购买类型
        try {
            String sql = sb.toString();
            db.execSQL(sql);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    public void updateChapterIscp(String bookid, String phone, int chapter, boolean force) {
        try {
            if (bookid == null || !db.isOpen()) return;
            // marked as paid when forced or when hasChapter does not report 0
            if (force || hasChapter(bookid, phone, chapter) != 0) {
                ContentValues cv1 = new ContentValues();
                cv1.put("HASPAY", 1);
                String sb1 = "BOOKID=? and " +
                        "USERID=? and " +
                        "CHAPTER=" + chapter;
                db.update("BOOKLIST", cv1, sb1, new String[]{bookid, String.valueOf(phone)});
            }
        } catch (Exception e) { }
    }


    public NBSBookVolumeSet findBookBoughtList(int bookId, String phone) {
        NBSBookVolumeSet vs = new NBSBookVolumeSet();
        try {
            // A bookId of 0 or below skips the query and yields an empty set.
            if (db != null && db.isOpen() && bookId > 0) {
                StringBuilder sb = new StringBuilder()
                        .append("BOOKID=").append(bookId)
                        .append(" and USERID=?")
                        .append(" and HASPAY='1'")
                        .append(" order by CHAPTER asc");
                Cursor c = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS,
                        sb.toString(), new String[]{String.valueOf(phone)}, null, null, null);
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    NBSBookVolume bv = new NBSBookVolume();
                    int index = c.getInt(0);
                    bv.index = index;
                    bv.name = c.getString(2);
                    bv.extName = c.getString(3);
                    bv.word = c.getInt(4);
                    bv.size = c.getInt(5);
                    bv.downloadType = c.getInt(6);
                    bv.id = c.getString(7);
                    bv.purchaseType = c.getInt(8);
                    bv.iscp = c.getInt(9);
                    vs.add(bv);
                }
                c.close();
            }
        } catch (Error r) {
        } catch (Exception e) { }
        return vs;
    }

    public NBSBookVolumeSet findBookVolums(String id, String phone, int chapter, int howMany) {
        NBSBookVolumeSet vs = new NBSBookVolumeSet();
        // lastIndex is instance state. After a call it holds the last contiguous chapter found, or
        // 0 when the query was skipped or failed early.
        lastIndex = 0;
        try {
            if (db != null && db.isOpen() && id != null) {
                // The order and limit clauses ride inside the selection string. query() appends it
                // after WHERE with no groupBy or orderBy of its own, so the final SQL stays valid.
                StringBuilder sb = new StringBuilder()
                        .append("BOOKID=?")
                        .append(" and USERID=?")
                        .append(" and CHAPTER >= ").append(chapter)
                        .append(" order by CHAPTER asc");
                if (howMany > 0) {
                    sb.append(" limit ").append(howMany);
                }
                Cursor c = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS,
                        sb.toString(), new String[]{id, String.valueOf(phone)}, null, null, null);
                // Seeds the contiguity check, so the first row must be exactly the requested
                // chapter. Otherwise rows from chapter - 1 upward are deleted and nothing is
                // returned.
                lastIndex = chapter - 1;   // 如果为0，则说明从1开始，没有断章
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    NBSBookVolume bv = new NBSBookVolume();
                    int index = c.getInt(0);
                    bv.index = index;
                    bv.name = c.getString(2);
                    bv.extName = c.getString(3);
                    bv.word = c.getInt(4);
                    bv.size = c.getInt(5);
                    bv.downloadType = c.getInt(6);
                    bv.id = c.getString(7);
                    bv.purchaseType = c.getInt(8);
                    bv.iscp = c.getInt(9);
                    // Chapters must be contiguous: lastIndex starts at chapter - 1, and each row
                    // must equal lastIndex + 1. For example, with chapter 5 and stored rows 5, 6,
                    // 8, rows 5 and 6 are returned. At row 8, every row of this book with CHAPTER
                    // above 6 is deleted for all users, and the loop stops.
                    if ((lastIndex) != (bv.index - 1)) {
                        deleteChaptersByIdAndChapterId(id, lastIndex);
                        break;
                    }
                    vs.add(bv);
                    lastIndex = bv.index;
                }
                c.close();
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vs;
    }

    /**
     * frgid is not used. The result is true whenever any row exists for this book and user, paid
     * or not.
     */
    public boolean findIfChapterHasBought(int id, String phone, long frgid) {
        try {
            if (db != null && db.isOpen() && id > 0) {
                StringBuilder sb = new StringBuilder()
                        .append("BOOKID=").append(id)
                        .append(" and USERID=?")
                        .append(" order by CHAPTER asc");
                Cursor c = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS,
                        sb.toString(), new String[]{String.valueOf(phone)}, null, null, null);
                c.moveToFirst();
                boolean isEmpty = c.isAfterLast();
                c.close();
                return !isEmpty;
            }
        } catch (Error r) {
            return false;
        } catch (Exception r) {
            return false;
        }
        return false;
    }


    /**
     * Returns HASPAY of the matching row, or -1 when no row exists or the query fails.
     */
    public int hasChapter(String id, String phone, int chapter) {
        int haspay = -1;
        try {
            if (db != null && db.isOpen() && id != null) {
                StringBuilder sb = new StringBuilder()
                        .append("BOOKID=?")
                        .append(" and USERID=?")
                        .append(" and CHAPTER='").append(chapter).append("'");

                Cursor c = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS,
                        sb.toString(), new String[]{id, String.valueOf(phone)}, null, null, null);
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    haspay = c.getInt(9);
                }
                c.close();
            }
        } catch (Error e) {
        } catch (Exception e) {
        }
        return haspay;
    }


    /**
     * Counts every stored row for the book and user regardless of HASPAY. Returns 0 for bookId <=
     * 0 or on error.
     */
    public int getChapterCounts(int id, String phone) {
        int count = 0;
        try {
            if (db != null && db.isOpen() && id > 0) {
                StringBuilder sb = new StringBuilder()
                        .append("BOOKID=").append(id)
                        .append(" and USERID=?");
                Cursor c = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS,
                        sb.toString(), new String[]{String.valueOf(phone)}, null, null, null);
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    count = c.getCount();
                }
                c.close();
            }
        } catch (Error r) {
        } catch (Exception e) { }
        return count;
    }

    /**
     * Removes the book's rows for all users.
     */
    public void deleteChaptersById(String id) {
        if (id == null || !db.isOpen()) return;
        StringBuilder sb = new StringBuilder()
                .append("BOOKID=?");
        db.delete("BOOKLIST", sb.toString(), new String[]{id});
    }

    /**
     * Matches on BOOKID only, so rows of every user above the given chapter are removed.
     */
    public void deleteChaptersByIdAndChapterId(String id, int chapter) {
        if (id == null || !db.isOpen()) return;
        StringBuilder sb = new StringBuilder()
                .append("BOOKID=?")
                .append(" and CHAPTER>").append(chapter);
        db.delete("BOOKLIST", sb.toString(), new String[]{id});
    }

    public static String readBookPath(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("lastlocalbook", Context.MODE_PRIVATE);
        return prefs.getString("bookpath", StorageService.getSDCardDir("/"));
    }
}
