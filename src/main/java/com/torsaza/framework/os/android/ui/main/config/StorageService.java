/*
 * Keeps a reader app's local state on the device: one SQLite database holds books, chapter
 * positions, reading history, bookmarks, annotations, cloud shelf rows, download tasks, purchased
 * chapters and login data, and several small preference files and external storage folder paths
 * sit beside it. startService builds the single instance, whose constructor opens the preferences
 * and then calls reopenDatabase, which creates any missing table and applies the version-3
 * upgrade. Local reading links three tables: a URLS row per opened location keyed by FULLPATH, a
 * BOOKS row per file keyed by BOOKPATH pointing back at its latest URLS row, and HISTORY rows
 * naming both ids. Cloud shelf methods key NETBOOKSHELF rows by user and net book id, and reuse
 * the local helpers to find or create each row's URLS and BOOKS entries. The static path helpers
 * build strings from cached folder fields, so initAppRootDir should run before the per-chapter
 * cache paths are asked for.
 */
package com.torsaza.framework.os.android.ui.main.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.file.format.online.KOCHeader;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.Book;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.GlobSetting;
import com.torsaza.framework.model.viewer.config.HtmlSetting;
import com.torsaza.framework.model.viewer.config.HyperLinkTheme;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.InfoArea;
import com.torsaza.framework.model.viewer.config.MultimediaSetting;
import com.torsaza.framework.model.viewer.config.PicNormalSetting;
import com.torsaza.framework.model.viewer.config.PluginSetting;
import com.torsaza.framework.model.viewer.config.ScrollMode;
import com.torsaza.framework.model.viewer.config.SelectionTheme;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.model.viewer.config.TextGestureSetting;
import com.torsaza.framework.model.viewer.config.TextNormalSetting;
import com.torsaza.framework.model.viewer.config.TextTypeset;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.Toolbar;
import com.torsaza.framework.model.viewer.config.UpdateSetting;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.model.viewer.config.WorkArea;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.data.WoReaderDBModel;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.charge.ChargeRemember;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.download.content.DownloadInfoPackage;
import com.torsaza.framework.os.android.net.download.content.DownloadInfoSet;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.search.BookInfo;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.net.util.ThridPartyHelper;
import com.torsaza.framework.os.android.ui.page.ThemePage;
import com.torsaza.framework.os.android.util.Base64;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import org.json.JSONObject;

/**
 * 存储服务: 阅读器ApplicationContext的设置数据存储类
 * <p>
 * Holds the literal table and column names, directory paths and preference names this store relies
 * on. These strings are the names kept on disk, so changing a value makes later reads address a
 * different table, column or file than the one already stored.
 * <p>
 * Process-wide holder of the single kingSDK.db connection and the kingSDK preferences, plus static
 * helpers that build paths under the app's folder on external storage.
 * <p>
 * Viewer settings persist in the "kingSDK" SharedPreferences (sp read, spe written), while user
 * themes persist as rows of the SQLite table THEME. The NETBOOKSHELF, FENGTUI, bookmark, reading
 * history, software package, download task, upload, batch-download, purchased-chapter, book list
 * and cloud reading mark records live in SQLite (db). The db, sp and context fields must be set
 * (by the constructor) before any instance method is useful.
 * <p>
 * The settings methods map ViewerSetting fields to SharedPreferences keys. Loaders pass the
 * field's current value as the default, so a missing key leaves that field as it was; the key
 * names and value types must stay as they are, or stored values stop being found.
 * <p>
 * Most database methods first check db.isOpen() and catch failures, returning a default (an
 * empty list, null, false, 0, -1 or "") instead of throwing, so most failures are caught and
 * dropped instead of reaching the caller.
 */
public final class StorageService implements IViewerSettingDao {

    /**
     * Each folder suffix starts with a slash, so it can be appended directly to an external
     * storage root such as the one getSDCardDir returns.
     */
    public static final String IREADER_BOOKS_DIR = "/iReader/books";
    public static final String QQ_BOOKS_DIR = "/QQReader/Download/Books";
    public static final String ANYVIEW_BOOKS_DIR = "/Anyview/Books";
    public static final String MX_BOOKS_DIR = "/\u58a8\u9999\u641c\u4e66/Books";
    public static final String PANDA_BOOKS_DIR = "/91PandaReader";

    /**
     * Relative to an app data folder; PREFERENCES_PATH2 prefixes it with a fixed data path. It
     * names a different file from the kingSDK preference XML that getPrefPath builds and that
     * backup copies.
     */
    public static final String PREFERENCES_PATH = "/shared_prefs/kingreaderv3.xml";
    /**
     * Resolves to "/data/data/com.torsaza.framework/shared_prefs/kingreaderv3.xml", the
     * app-private data folder that Android names after the package. If the package name changes,
     * this path no longer points at the app's own preferences file.
     */
    public static final String PREFERENCES_PATH2 = "/data/data/com.torsaza.framework" + PREFERENCES_PATH;
    /**
     * The same file name is also written out as a literal in existDatabase, backup, restore and
     * reopenDatabase, so changing this constant alone changes none of those calls.
     */
    private static final String DATABASE_NAME = "kingSDK.db";
    /**
     * updateDatabase compares against and stores the literal 3, so raising this constant by itself
     * does not trigger an upgrade.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * getPrefPath turns this into <data dir>/shared_prefs/kingSDK.xml; the constructor and
     * reloadSetting open the same file through a literal with the same value.
     */
    public static final String PREF_NAME = "kingSDK";

    /**
     * Names of the USERS table created in createNAMESTable; saveUserName, loadUserInfo and
     * loadUserNames pass literals with the same values, so a rename has to be made there too.
     */
    private static final String TABLE_NAMES = "USERS";
    private static final String TABLE_FLD_ID = "_ID";
    private static final String TABLE_FLD_NAME = "NAME";
    private static final String TABLE_FLD_PASWD = "PASWD";
    private static final String TABLE_FLD_REM_PASWD = "REM_PASWD";
    private static final String TABLE_FLD_UPLOAD_ID = "book_id";
    public static final String STORE_VERSION = "store_version";
    /**
     * Matches the preference file name that the static bookstore helpers near the end of the class
     * pass as a literal.
     */
    private static final String SETTING_PREF_VERSION = "bookstore_version";


    /**
     * Columns of the upload_book table; book_id is the autoincrement key that updateUpload matches
     * against BookUrl.id.
     */
    private static final String TABLE_UPLOAD_BOOK = "upload_book";
    private static final String TABLE_FLD_UPLOAD_CHANNEL = "book_channel";
    private static final String TABLE_FLD_UPLOAD_NAME = "book_name";
    private static final String TABLE_FLD_UPLOAD_AUTHOR = "book_author";
    private static final String TABLE_FLD_UPLOAD_DATE = "book_readtime";
    private static final String TABLE_FLD_UPLOAD_PROGRESS = "book_progress";

    /**
     * Column names of the THEME table; TABLE_THEME_FLDS repeats them as literals in the order
     * loadAllUserThemes reads them by position, which differs from the CREATE order.
     */
    private static final String TABLE_THEME = "THEME";
    private static final String TABLE_THEME_FLD_ID = "_ID";
    private static final String TABLE_THEME_FLD_NAME = "NAME";
    private static final String TABLE_THEME_FLD_BKG_TYPE = "BKGTYPE";
    private static final String TABLE_THEME_FLD_BKG_COLOR = "BKGCOLOR";
    private static final String TABLE_THEME_FLD_SEL_BKG_COLOR = "SELBKGCOLOR";
    private static final String TABLE_THEME_FLD_BKG_IMG = "BKGIMG";
    private static final String TABLE_THEME_FLD_BKG_FILL_MODE = "BKGFILLMODE";
    private static final String TABLE_THEME_FLD_PADDING_LEFT = "PADDINGLEFT";
    private static final String TABLE_THEME_FLD_PADDING_RIGHT = "PADDINGRIGHT";
    private static final String TABLE_THEME_FLD_PADDING_TOP = "PADDINGTOP";
    private static final String TABLE_THEME_FLD_PADDING_BOTTOM = "PADDINGBOTTOM";
    private static final String TABLE_THEME_FLD_FONT_COLOR = "FONTCOLOR";
    private static final String TABLE_THEME_FLD_SEL_TXT_COLOR = "SELTXTCOLOR";
    private static final String TABLE_THEME_FLD_FONT_NAME = "FONTNAME";
    private static final String TABLE_THEME_FLD_FONT_SIZE = "FONTSIZE";
    private static final String TABLE_THEME_FLD_FONT_IS_BOLD = "ISBOLD";
    private static final String TABLE_THEME_FLD_FONT_QUALITY = "QUALITY";
    private static final String TABLE_THEME_FLD_FONT_ROW_GAP = "ROWGAP";
    private static final String TABLE_THEME_FLD_FONT_COL_GAP = "COLGAP";
    private static final String TABLE_THEME_FLD_FONT_SHADOW = "FONTSHADOW";
    private static final String TABLE_THEME_FLD_LINK_UNDERLINE = "LINKUNDERLINE";
    private static final String TABLE_THEME_FLD_TXT_LINK_COLOR = "TXTLINKCOLOR";
    private static final String TABLE_THEME_FLD_IMG_LINK_COLOR = "IMGLINKCOLOR";
    private static final String TABLE_THEME_FLD_CLK_LINK_COLOR = "CLKLINKCOLOR";
    private static final String TABLE_THEME_FLD_ANNO_BKG_COLOR = "ANNOBKGCOLOR";
    private static final String TABLE_THEME_FLD_ANNO_TXT_COLOR = "ANNOTXTCOLOR";
    private static final String TABLE_THEME_FLD_INFO_FONT_SIZE = "INFOFONTSIZE";
    /**
     * The column order sets the result positions: _ID is 0, BOOKPATH is 1 and LASTURLID is 2.
     * Column order matches the indices read in findBookImpl: 0 id, 1 path, 2 last url id.
     */
    private static final String[] TABLE_BOOKS_FLDS = {TABLE_FLD_ID, "BOOKPATH", "LASTURLID"};
    /**
     * Adds FACEBOOK3 at position 3 after the three columns of TABLE_BOOKS_FLDS. Positions 0 to 2
     * stay the same in both arrays, so readers of the shorter projection are not shifted.
     * Index 3 is FACEBOOK3, which getFaceBookImpl reads with getBlob(3). The FACEBOOK column made
     * in createBookTable is not read here.
     */
    private static final String[] TABLE_BOOKS_FLDS2 = {TABLE_FLD_ID, "BOOKPATH", "LASTURLID", "FACEBOOK3"};
    /**
     * Column names of BOOKS. BOOKPATH carries a unique index, so one file path maps to at most one
     * book row.
     */
    private static final String TABLE_BOOKS = "BOOKS";
    private static final String TABLE_BOOKS_FLD_ID = "_ID";
    private static final String TABLE_BOOKS_FLD_BOOKPATH = "BOOKPATH";
    private static final String TABLE_BOOKS_FLD_LASTURL_ID = "LASTURLID";
    private static final String TABLE_BOOKS_FLD_FACEBOOK = "FACEBOOK";
    private static final String TABLE_BOOKS_FLD_FACEBOOK2 = "FACEBOOK3";
    /**
     * Banner methods read and write by these positions: 1 BANNER_ID is the filter, 2 COVER, 3
     * TYPE, 4 GOURL, 5 EXTRA, 6 CNAME and 7 XID. saveBannerS and findAdinfoById use the same
     * indices, so the order must not change.
     */
    private static final String[] TABLE_FENGTUI_FLDS = {TABLE_FLD_ID, "BANNER_ID", "COVER", "TYPE", "GOURL", "EXTRA",
            "CNAME", "XID"};
    private static final String TABLE_FENGTUI = "FENGTUI";
    private static final String TABLE_FENGTUI_FLD_ID = "_ID";
    private static final String TABLE_FENGTUI_FLD_BANID = "BANNER_ID";
    private static final String TABLE_FENGTUI_FLD_COVER = "COVER";
    private static final String TABLE_FENGTUI_FLD_TYPE = "TYPE";
    private static final String TABLE_FENGTUI_FLD_GOURL = "GOURL";
    private static final String TABLE_FENGTUI_FLD_EXTRA = "EXTRA";
    private static final String TABLE_FENGTUI_FLD_CNAME = "CNAME";
    private static final String TABLE_FENGTUI_FLD_XID = "XID";

    /**
     * Columns of BOOKLIST, one row per purchased chapter of a user's book; HASPAY is the paid flag
     * that findBookBoughtList filters on and hasChapter returns.
     */
    private static final String TABLE_BOUGHT_LIST = "BOOKLIST";
    private static final String TABLE_BOUGHT_LIST_ID = "_ID";
    private static final String TABLE_BOUGHT_LIST_USERID = "USERID";
    private static final String TABLE_BOUGHT_LIST_FLD_NETBOOKID = "BOOKID";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_CHAPTER = "CHAPTER";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_DOWNLOADTYPE = "DOWNLOADTYPE";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_FILEEXT = "FILEEXT";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_HASPAY = "HASPAY";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_PURCHASETYPE = "PURCHASETYPE";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_SIZE = "SIZE";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_VOLUMEID = "VOLUMEID";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_VOLUMENAME = "VOLUMENAME";
    private static final String TABLE_BOUGHT_FLD_BOUGHT_WORDS = "WORDS";

    /**
     * Column names of the per-user cloud shelf; each row is identified by USERID together with
     * NETBOOKID, and URLID and BOOKID link it to the local URLS and BOOKS rows.
     */
    private static final String TABLE_NETBOOKSHELF = "NETBOOKSHELF"; 
    private static final String TABLE_NETBOOKSHELF_FLD_ID = "_ID";
    private static final String TABLE_NETBOOKSHELF_FLD_URLID = "URLID";
    private static final String TABLE_NETBOOKSHELF_FLD_BOOKID = "BOOKID";
    private static final String TABLE_NETBOOKSHELF_FLD_NETBOOKID = "NETBOOKID";
    private static final String TABLE_NETBOOKSHELF_FLD_NETRECORDID = "NETRECORDID";
    private static final String TABLE_NETBOOKSHELF_FLD_USERID = "USERID";
    private static final String TABLE_NETBOOKSHELF_FLD_ONLINEBOOKTYPE = "ONLINEBOOKTYPE";
    private static final String TABLE_NETBOOKSHELF_FLD_VOLUMEUPDATETIME = "VOLUMEUPDATETIME";
    private static final String TABLE_NETBOOKSHELF_FLD_IMAGEURL = "IMAGEURL";
    private static final String TABLE_NETBOOKSHELF_FLD_GROUPNAME = "GROUPNAME";
    private static final String TABLE_NETBOOKSHELF_FLD_ISLOCK = "ISLOCK";
    private static final String TABLE_NETBOOKSHELF_FLD_ISWR = "ISWR";
    private static final String TABLE_NETBOOKSHELF_FLD_WRVD = "WRVD";
    private static final String TABLE_NETBOOKSHELF_FLD_UAT = "UAT";
    private static final String TABLE_NETBOOKSHELF_FLD_VCT = "VCT";
    private static final String TABLE_NETBOOKSHELF_FLD_VID = "VID";
    private static final String TABLE_NETBOOKSHELF_FLD_VN = "VN";
    private static final String TABLE_NETBOOKSHELF_FLD_OID = "OID";
    private static final String TABLE_NETBOOKSHELF_FLD_ISC = "ISC";
    private static final String TABLE_NETBOOKSHELF_FLD_BN = "BN";
    private static final String TABLE_NETBOOKSHELF_FLD_ISLB = "ISLB";
    private static final String TABLE_NETBOOKSHELF_FLD_ES = "ES";
    private static final String TABLE_NETBOOKSHELF_FLD_DOWNCOUNT = "DOWNCOUNT";
    private static final String TABLE_NETBOOKSHELF_FLD_UPDATE_TIME = "dput";

    /**
     * Has no _ID, so URLID is position 0. getBookNetMark reads by these positions, for example 13
     * VCT, 19 ISLB, 20 DOWNCOUNT, 21 CPRS, 22 MOID and 29 dput, so inserting a name anywhere
     * shifts every later read.
     */
    private static final String[] TABLE_NETBOOKSHELF_FLDS = {TABLE_NETBOOKSHELF_FLD_URLID,  
            TABLE_NETBOOKSHELF_FLD_BOOKID,  
            TABLE_NETBOOKSHELF_FLD_NETBOOKID,  
            TABLE_NETBOOKSHELF_FLD_NETRECORDID,
            TABLE_NETBOOKSHELF_FLD_USERID,
            TABLE_NETBOOKSHELF_FLD_ONLINEBOOKTYPE, TABLE_NETBOOKSHELF_FLD_VOLUMEUPDATETIME,
            TABLE_NETBOOKSHELF_FLD_IMAGEURL, TABLE_NETBOOKSHELF_FLD_GROUPNAME, TABLE_NETBOOKSHELF_FLD_ISLOCK,
            TABLE_NETBOOKSHELF_FLD_ISWR, TABLE_NETBOOKSHELF_FLD_WRVD, TABLE_NETBOOKSHELF_FLD_UAT,
            TABLE_NETBOOKSHELF_FLD_VCT, TABLE_NETBOOKSHELF_FLD_VID, TABLE_NETBOOKSHELF_FLD_VN, TABLE_NETBOOKSHELF_FLD_OID,
            TABLE_NETBOOKSHELF_FLD_ISC, TABLE_NETBOOKSHELF_FLD_BN, TABLE_NETBOOKSHELF_FLD_ISLB,
            TABLE_NETBOOKSHELF_FLD_DOWNCOUNT, "CPRS", "MOID",
            "WOID", "HEID", "CHEID",
            "CWOID", "CWOCHID", "READERACCESS",
            TABLE_NETBOOKSHELF_FLD_UPDATE_TIME};
    /**
     * The literal names CPRS, MOID, WOID, HEID, CHEID, CWOID, CWOCHID and READERACCESS appear
     * here, in TABLE_NETBOOKSHELF_FLDS and, for CPRS, in TABLE_NETBOOKSHELF_CPRS_FLD. A rename has
     * to be made in each of these places by hand. This array starts with TABLE_FLD_ID, whose value
     * "_ID" matches TABLE_NETBOOKSHELF_FLD_ID.
     * These columns are read by position in loadCloudReadHistory and findBookUrlByNetBookId (1
     * URLID, 3 NETBOOKID, 4 NETRECORDID, 5 ISLB, 6 VCT, 7 CPRS, 8 MOID), so the entries must not
     * be reordered. SQLite column names are case-insensitive, so "dput" matches DPUT.
     */
    private static final String[] TABLE_NETBOOKSHELF_URL_FLDS = {TABLE_FLD_ID, TABLE_NETBOOKSHELF_FLD_URLID, 
            TABLE_NETBOOKSHELF_FLD_BOOKID, TABLE_NETBOOKSHELF_FLD_NETBOOKID, TABLE_NETBOOKSHELF_FLD_NETRECORDID, TABLE_NETBOOKSHELF_FLD_ISLB,
            TABLE_NETBOOKSHELF_FLD_VCT, "CPRS", "MOID", "WOID",
            "HEID", "CHEID", "CWOID", "CWOCHID",
            "READERACCESS", TABLE_NETBOOKSHELF_FLD_UPDATE_TIME};
    /**
     * One-column projections; each reader takes column 0 from the first matching row.
     */
    private static final String[] TABLE_NETBOOKSHELF_ES_FLD = {TABLE_NETBOOKSHELF_FLD_ES};
    private static final String[] TABLE_NETBOOKSHELF_CPRS_FLD = {"CPRS"};
    private static final String[] TABLE_NETBOOKSHELF_DOWNCOUNT_FLD = {TABLE_NETBOOKSHELF_FLD_DOWNCOUNT};
    /**
     * Column names of URLS, one row per stored reading location. FULLPATH is unique and BOOKID
     * links the row to its BOOKS entry.
     */
    private static final String TABLE_URLS = "URLS";
    private static final String TABLE_URLS_FLD_ID = "_ID";
    private static final String TABLE_URLS_FLD_BOOK_ID = "BOOKID";
    private static final String TABLE_URLS_FLD_FULLPATH = "FULLPATH";
    private static final String TABLE_URLS_FLD_READDATE = "LASTREADDATE";
    private static final String TABLE_URLS_FLD_CHAPTERCREATDATE = "CHAPTERCREATEDATE";
    private static final String TABLE_URLS_FLD_READPOS = "LASTREADPOS";
    private static final String TABLE_URLS_FLD_READCONTENT = "LASTREADCONTENT";
    private static final String TABLE_URLS_FLD_CHAPTERS = "CHAPTERS";
    private static final String TABLE_URLS_FLD_PERCENT = "READPERCENT";
    /**
     * Has eight columns, without CHAPTERS. Here READPERCENT is the last entry, at position 7.
     * renameBook reads index 0 (_ID) and index 2 (FULLPATH).
     */
    private static final String[] TABLE_URLS_FLDS = {TABLE_FLD_ID, TABLE_URLS_FLD_BOOK_ID, TABLE_URLS_FLD_FULLPATH,
            TABLE_URLS_FLD_READDATE, TABLE_URLS_FLD_CHAPTERCREATDATE, TABLE_URLS_FLD_READPOS, TABLE_URLS_FLD_READCONTENT,
            TABLE_URLS_FLD_PERCENT};
    /**
     * Same as TABLE_URLS_FLDS with CHAPTERS inserted before READPERCENT, so here CHAPTERS sits at
     * position 7 (read as a blob by findChapters) and READPERCENT moves to 8.
     */
    private static final String[] TABLE_URLS_FLDS2 = {TABLE_FLD_ID, TABLE_URLS_FLD_BOOK_ID, TABLE_URLS_FLD_FULLPATH,
            TABLE_URLS_FLD_READDATE, TABLE_URLS_FLD_CHAPTERCREATDATE, TABLE_URLS_FLD_READPOS, TABLE_URLS_FLD_READCONTENT,
            TABLE_URLS_FLD_CHAPTERS, TABLE_URLS_FLD_PERCENT};
    /**
     * PWD table; savePassword fills only the PWD column and loadPassword reads it from position 1
     * of TABLE_PWD_FLDS.
     */
    private static final String TABLE_PWD = "PWD";
    private static final String TABLE_PWD_ID = "ID";
    private static final String TABLE_PWD_PWD = "PWD";
    private static final String TABLE_PWD_USER_NAME = "UNAME";
    private static final String TABLE_PWD_NOUSE1 = "NOUSE1";
    private static final String TABLE_PWD_NOUSE2 = "NOUSE2";
    private static final String TABLE_PWD_NOUSE3 = "NOUSE3";
    private static final String[] TABLE_PWD_FLDS = {TABLE_PWD_ID, TABLE_PWD_PWD, TABLE_PWD_USER_NAME, TABLE_PWD_NOUSE1,
            TABLE_PWD_NOUSE2, TABLE_PWD_NOUSE3};
    /**
     * WHATNEW rows are plain version code and action pairs; saveWhatNew avoids duplicates by
     * asking existWhatNew first.
     */
    private static final String TABLE_WN = "WHATNEW";
    private static final String TABLE_WN_VER_CODE = "VERCODE";
    private static final String TABLE_WN_VER_ACT = "VERACT";
    private static final String TABLE_WN_NOUSE1 = "NOUSE1";
    private static final String TABLE_WN_NOUSE2 = "NOUSE2";
    private static final String TABLE_WN_NOUSE3 = "NOUSE3";
    private static final String[] TABLE_WN_FLDS = {TABLE_WN_VER_CODE, TABLE_WN_VER_ACT, TABLE_WN_NOUSE1, TABLE_WN_NOUSE2,
            TABLE_WN_NOUSE3};

    /**
     * CLOUNDMSG rows hold one pushed message each; NOUSE1, position 4 of TABLE_CM_FLDS, carries
     * the adid that every cloud message method filters by.
     */
    private static final String TABLE_CM = "CLOUNDMSG";
    private static final String TABLE_CM_ID = "ID";
    private static final String TABLE_CM_DATA = "DATA";
    private static final String TABLE_CM_READED = "READED";
    private static final String TABLE_CM_LASTTIME = "LASTTIME";
    private static final String TABLE_CM_NOUSE1 = "NOUSE1";
    private static final String TABLE_CM_NOUSE2 = "NOUSE2";
    private static final String TABLE_CM_NOUSE3 = "NOUSE3";
    private static final String TABLE_CM_NOUSE4 = "NOUSE4";
    /**
     * 表字段名
     */
    private static final String[] TABLE_CM_FLDS = {TABLE_CM_ID, TABLE_CM_DATA, TABLE_CM_READED, TABLE_CM_LASTTIME,
            TABLE_CM_NOUSE1, TABLE_CM_NOUSE2, TABLE_CM_NOUSE3, TABLE_CM_NOUSE4};

    /**
     * NBS4 holds at most one login row, because saveNBSLoginInfo deletes every row before it
     * inserts.
     */
    private static final String TABLE_NBS = "NBS4";
    private static final String TABLE_NBS_DEVICE_ID = "DID";
    private static final String TABLE_NBS_USER_NAME = "UNAME";
    private static final String TABLE_NBS_USER_PWD = "UPWD";
    private static final String TABLE_NBS_NOUSE1 = "NOUSE1";
    private static final String TABLE_NBS_NOUSE2 = "NOUSE2";
    private static final String TABLE_NBS_NOUSE3 = "NOUSE3";
    private static final String TABLE_NBS_USER_ICON = "UIC";
    private static final String TABLE_NBS_USER_TOKEN = "UTK";
    private static final String TABLE_NBS_LOGIN_MODE = "LMODE";

    /**
     * Positions read by loadNBSLoginInfo: 1 user name, 2 password, 4 token, 5 login mode, 6 NOUSE1
     * as user id and 7 NOUSE2 as the combined user and record id. DID and UIC are created but not
     * filled here.
     */
    private static final String[] TABLE_NBS_FLDS = {TABLE_NBS_DEVICE_ID, TABLE_NBS_USER_NAME, TABLE_NBS_USER_PWD,
            TABLE_NBS_USER_ICON, TABLE_NBS_USER_TOKEN, TABLE_NBS_LOGIN_MODE, TABLE_NBS_NOUSE1, TABLE_NBS_NOUSE2,
            TABLE_NBS_NOUSE3};
    /**
     * Columns of the batch download table; one row per user name and book id holds the chosen
     * batch size (vcount) and a remember flag.
     */
    private static final String TABLE_BATCH_DOWN_COUNT = "batch_download_count";
    private static final String TABLE_BD_FLD_ID = "_id";
    private static final String TABLE_BD_FLD_USER = "user_name";
    private static final String TABLE_BD_FLD_BOOK = "book_id";
    private static final String TABLE_BD_FLD_NUM = "vcount";
    private static final String TABLE_BD_FLD_RM = "isremember";
    /**
     * USER_PROFILE columns; ULVR and ULVE are added later by ALTER TABLE in createUserProfileTable
     * rather than by the CREATE statement.
     */
    private static final String TABLE_USER_PROFILE = "USER_PROFILE";
    private static final String TABLE_USER_PROFILE_FLD_USER_NAME = "USER_NAME";
    private static final String TABLE_USER_PROFILE_FLD_AVATAR = "AVATAR";
    private static final String TABLE_USER_PROFILE_FLD_JSON_DATA = "JSON_DATA";
    private static final String TABLE_USER_PROFILE_NOUSE1 = "NOUSE1";
    private static final String TABLE_USER_PROFILE_NOUSE2 = "NOUSE2";
    private static final String TABLE_USER_PROFILE_NOUSE3 = "NOUSE3";
    private static final String TABLE_USER_PROFILE_NOUSE4 = "NOUSE4";
    private static final String TABLE_USER_PROFILE_NOUSE5 = "NOUSE5";
    private static final String TABLE_USER_PROFILE_ULVR = "ULVR";
    private static final String TABLE_USER_PROFILE_ULVE = "ULVE";
   
    /**
     * Position 3 NOUSE1 stores the user-info modified time, 8 ULVR stores vipday and 9 ULVE stores
     * memberUnuselessTime; saveUserProfile and loadUserProfile depend on these positions.
     */
    private static final String[] TABLE_USER_PROFILE_FLDS = {TABLE_USER_PROFILE_FLD_USER_NAME, TABLE_USER_PROFILE_FLD_AVATAR, TABLE_USER_PROFILE_FLD_JSON_DATA,
            TABLE_USER_PROFILE_NOUSE1,
            TABLE_USER_PROFILE_NOUSE2, TABLE_USER_PROFILE_NOUSE3, TABLE_USER_PROFILE_NOUSE4, TABLE_USER_PROFILE_NOUSE5, TABLE_USER_PROFILE_ULVR,
            TABLE_USER_PROFILE_ULVE};

    /**
     * 注释表常量
     */
    private static final String TABLE_ANNOTATION = "ANNOTATION";
    /**
     * Column names of ANNOTATION; URLID is indexed because annotations are loaded and cleared per
     * URLS row.
     */
    private static final String TABLE_ANNOTATION_FLD_ID = "_ID";
    private static final String TABLE_ANNOTATION_FLD_BOOKID = "BOOKID";
    private static final String TABLE_ANNOTATION_FLD_URL_ID = "URLID";
    private static final String TABLE_ANNOTATION_FLD_BEGIN_POS = "BEGINPOS";
    private static final String TABLE_ANNOTATION_FLD_END_POS = "ENDPOS";
    private static final String TABLE_ANNOTATION_FLD_CONTENT = "CONTENT";
    private static final String TABLE_ANNOTATION_FLD_BKC = "BKC";
    private static final String TABLE_ANNOTATION_FLD_TC = "TC";
    private static final String TABLE_ANNOTATION_FLD_CREATEDATE = "CREATEDATE";
    /**
     * Leaves out _ID. createAnnotationTable builds its columns from these positions, and
     * findAnnotationImpl reads 2 BEGINPOS, 3 ENDPOS, 4 BKC and 6 CONTENT.
     */
    private static final String[] TABLE_ANNOTATION_FLDS = {TABLE_ANNOTATION_FLD_BOOKID, TABLE_ANNOTATION_FLD_URL_ID,
            TABLE_ANNOTATION_FLD_BEGIN_POS, TABLE_ANNOTATION_FLD_END_POS, TABLE_ANNOTATION_FLD_BKC,
            TABLE_ANNOTATION_FLD_TC, TABLE_ANNOTATION_FLD_CONTENT, TABLE_ANNOTATION_FLD_CREATEDATE };

    /**
     * 书签表常量
     */
    private static final String TABLE_BOOKMARK = "BOOKMARK2";
    /**
     * Column names of BOOKMARK2; NETBOOKID, CHAPTERINDEX and CHPATERNAME are not declared here but
     * added by updateDatabase.
     */
    private static final String TABLE_BOOKMARK_FLD_ID = "_ID";
    private static final String TABLE_BOOKMARK_FLD_BOOKID = "BOOKID";
    private static final String TABLE_BOOKMARK_FLD_URL_ID = "URLID";
    private static final String TABLE_BOOKMARK_FLD_POS = "POSITION";
    private static final String TABLE_BOOKMARK_FLD_TIME = "TIME";
    private static final String TABLE_BOOKMARK_FLD_CONTENT = "CONTENT";
    private static final String TABLE_BOOKMARK_FLD_CREATEDATE = "CREATEDATE";
    /**
     * Leaves out _ID and CREATEDATE. CHAPTERINDEX and CHPATERNAME are literals and must match the
     * stored column names character for character, including their spelling.
     * 图书书签列表字段
     */
    private static final String[] TABLE_BOOKMARK_FLDS = {TABLE_BOOKMARK_FLD_BOOKID, TABLE_BOOKMARK_FLD_URL_ID,
            TABLE_BOOKMARK_FLD_POS, TABLE_BOOKMARK_FLD_TIME, TABLE_BOOKMARK_FLD_CONTENT, "CHAPTERINDEX",
            "CHPATERNAME" };

    /**
     * Used as a projection, this returns one aggregate value, the row count, rather than a stored
     * column.
     * Also used by tableIsExist to count sqlite_master rows.
     * A single aggregate column, so hasBookmarks reads the count from column 0 of the only row.
     */
    private static final String[] TABLE_BOOKMARK_COUNT_FLDS = {"COUNT(*)" };

    /**
     * HISTORY rows pair a URLS id with a BOOKS id and carry nothing else.
     */
    private static final String TABLE_HISTORY = "HISTORY";
    private static final String TABLE_HISTORY_FLD_ID = "_ID";
    private static final String TABLE_HISTORY_FLD_BOOKID = "BOOKID";
    private static final String TABLE_HISTORY_FLD_URLID = "URLID";
    /**
     * Position 1 is URLID, which both loadReadHistory and findUrlIdByBookId read.
     */
    private static final String[] TABLE_HISTORY_FLDS = {TABLE_HISTORY_FLD_ID, TABLE_HISTORY_FLD_URLID,
            TABLE_HISTORY_FLD_BOOKID };

    /**
     * SOFTWARE keeps one downloaded package blob with its version; saveSofeware empties it before
     * each insert.
     */
    private static final String TABLE_SOFTWARE = "SOFTWARE";
    private static final String SOFTWARE_TASKS_FLD_ID = "_ID";
    private static final String SOFTWARE_TASKS_FLD_VER = "SOFT_VER";
    private static final String SOFTWARE_TASKS_FLD_CONTENT = "SOFT_CONTENT";
    private static final String[] TABLE_SOFTWARE_FLDS = {SOFTWARE_TASKS_FLD_ID, SOFTWARE_TASKS_FLD_VER,
            SOFTWARE_TASKS_FLD_CONTENT };

    /**
     * Columns of the download task table; TABLE_TASKS_FLDS lists them as literals in the order
     * find reads by position.
     */
    private static final String TABLE_TASKS = "DOWNLOAD_TASKS32";
    private static final String TABLE_TASKS_FLD_ID = "_ID";
    private static final String TABLE_TASKS_FLD_RES_URL = "RES_URL";
    private static final String TABLE_TASKS_FLD_CONN_PARAMS = "RES_CONN_PARAMS";
    private static final String TABLE_TASKS_FLD_RES_LENGTH = "RES_LEN";
    private static final String TABLE_TASKS_FLD_RES_DOWNLOAD_LENGTH = "RES_DOWNLOAD_LEN";
    private static final String TABLE_TASKS_FLD_RES_STATUS = "RES_STATUS";
    private static final String TABLE_TASKS_FLD_LAST_MODIFY = "RES_LAST_MODIFY";
    private static final String TABLE_TASKS_FLD_ETAG = "RES_ETAG";
    private static final String TABLE_TASKS_FLD_RES_SAVE_PATH = "RES_SAVE_PATH";
    private static final String TABLE_TASKS_FLD_RES_ERR_CODE = "RES_ERR_CODE";
    private static final String TABLE_TASKS_FLD_TAG = "RES_TAG";
    private static final String TABLE_TASKS_FLD_RES_DESC = "RES_DESC";

    public static String USER_BOOKSHELF_DIR = "/";

    /**
     * Cached absolute folder paths shared by every instance; each stays null until its getter or
     * initAppRootDir fills it, and nothing here locks around them.
     */
    private static String appDownDir;
    private static String appShelfDir;
    private static String appFontsDir;
    private static String appBackDir;
    private static String appCoverDir;
    private static String appCacheDir;
    /**
     * appBackDir, declared above, is set only by initAppRootDir, so backup and restore build their
     * paths from it only after that call.
     */
    private static String appRootDir;
    private static String appOnlineCacheDir;
    /**
     * The single instance returned by instance(); null before startService has run and again after
     * stopService.
     */
    private static StorageService MANAGER = null;	
	/**
	 * Positions read by find: 0 id, 1 url, 2 desc, 3 save path, 4 length, 5 downloaded length, 6
	 * status, 7 error code, 8 etag, 10 tag JSON, 11 connection JSON. Position 9 is selected but
	 * not copied.
	 */
	private final static String [] 	TABLE_TASKS_FLDS	= new String []{"_ID",
																		"RES_URL",
																		"RES_DESC",
																		"RES_SAVE_PATH",
																		"RES_LEN",
																		"RES_DOWNLOAD_LEN",
																		"RES_STATUS",
																		"RES_ERR_CODE",

																		"RES_ETAG",
																		"RES_LAST_MODIFY",
																		"RES_TAG",
																		"RES_CONN_PARAMS"};
	/**
	 * Order matches the position reads in loadAllUserThemes, for example 7 FONTSIZE, 15
	 * PADDINGLEFT and 26 ANNOBKGCOLOR, not the column order of the CREATE statement.
	 */
	private final static String [] TABLE_THEME_FLDS			= new String [] { "_ID", "NAME",
																		"BKGTYPE", "BKGCOLOR", "BKGIMG",
																		"BKGFILLMODE", "FONTCOLOR", "FONTSIZE",
																		"FONTNAME", "COLGAP", "ROWGAP", "ISBOLD",
																		"FONTSHADOW", "QUALITY", "INFOFONTSIZE",
																		"PADDINGLEFT", "PADDINGTOP", "PADDINGRIGHT",
																		"PADDINGBOTTOM", "SELTXTCOLOR", "SELBKGCOLOR",
																		"TXTLINKCOLOR", "IMGLINKCOLOR", "CLKLINKCOLOR",
																		"LINKUNDERLINE", "ANNOTXTCOLOR", "ANNOBKGCOLOR"};

	private final static String [] TABLE_THEME_FLDS2	= new String [] { "NAME"};
	
	/**
	 * Set by reopenDatabase and set to null by close; most methods test isOpen() before use and
	 * some also test for null.
	 */
	private SQLiteDatabase 		db;
	private Context 			context;
	/**
	 * Opened in the constructor, cleared by close and re-fetched by reloadSetting; the settings
	 * loaders and savers return false while it is null.
	 */
	private SharedPreferences 	sp;
	/**
	 * Non-null only inside saveSetting and saveOnlyNetSetting; the private save helpers and
	 * putInt/putBoolean write through it, so they may only run between sp.edit() and commit.
	 */
	private SharedPreferences.Editor	spe;

	/**
	 * Name of the WOBOOK table; BookChargeList appends LIST to the same text.
	 */
	private final String WOBOOK = "WOBOOK";
	
	/**
	 * Public and not final, so a caller that reassigns it sends every later booklist read, write
	 * and delete to a different table.
	 */
	public String BookChargeList = WOBOOK + "LIST";
	
	private final String HEBOOKLIST = "HEBOOKLIST";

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
     * BOOKLIST readers take values by these positions: 0 CHAPTER, 2 VOLUMENAME, 3 FILEEXT, 4
     * WORDS, 5 SIZE, 6 DOWNLOADTYPE, 7 VOLUMEID, 8 PURCHASETYPE and 9 HASPAY, which is also what
     * hasChapter returns.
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

    /**
     * Written by findBookVolums: the last chapter index of the unbroken run it returned, or
     * chapter - 1 when nothing matched. It is an instance field, so concurrent calls overwrite
     * each other's value.
     */
    int lastIndex = 0;

	
	/**
	 * Returns the shared instance without creating it, so callers get null until startService has
	 * succeeded.
	 */
	public static StorageService instance()
	{
		return MANAGER;
	}
	
	/**
	 * Creates the instance on the first call that has a context; later calls, and calls with a
	 * null context, just return whatever instance exists, which may be null.
	 */
	public static StorageService startService(Context context)
	{
		if ((MANAGER == null) && (context != null))
		{
			MANAGER = new StorageService(context);
		}

		return instance();
	}

	/**
	 * Closes the database and drops the instance, so the next startService builds a new one that
	 * reopens everything.
	 */
	public static void stopService()
	{
		if (instance() != null)
		{
			instance().close();
			MANAGER = null;
		}
	}
	
	/**
	 * Reports whether kingSDK.db exists in the app's database folder; any failure while checking,
	 * including an Error, is answered with true, so an unsure result counts as existing.
	 */
	public static boolean existDatabase(Context context)
	{
		boolean bRet = true;
		try
		{
			File dbFile = context.getDatabasePath("kingSDK.db");
			bRet = dbFile.exists();
		}
		catch (Error e)
		{
			bRet = true;
		}
		catch (Exception e)
		{
			bRet = true;
		}

		return bRet;
	}
	
	/**
	 * Protected so instances come from startService; opens the kingSDK preferences in private mode
	 * and then the database.
	 */
	protected StorageService(Context context)
	{
		this.context = context;
		sp = this.context.getSharedPreferences("kingSDK", Context.MODE_PRIVATE);

		this.context = context;
		sp = this.context.getSharedPreferences("kingSDK", Context.MODE_PRIVATE);
		// Opening the database also creates any missing tables and runs the upgrade, so the
		// instance is ready for every table method once this returns.
		reopenDatabase(); 
	}

	/**
	 * Closes the database if it is still open when the instance is collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}
	
	/**
	 * Clears context and sp only when the database was open; with db already null or closed the
	 * fields keep their values.
	 */
	public void close()
	{
		if (db != null && db.isOpen())
		{
			db.close();
	
			db = null;
			context = null;
			sp = null;
		}
	}

	/**
	 * Called at construction and by restore after the files have been copied back. Errors are
	 * printed and swallowed, so db may be null or closed afterwards and the table methods then
	 * fall back to their defaults.
	 */
	protected void reopenDatabase() 
	{
		try
		{
			// An open handle is closed first, so a file copied in by restore is read from scratch
			// rather than through the old connection.
			if ((db != null) && db.isOpen()) 
			{
				db.close();
			}

			// openOrCreateDatabase makes an empty file when none exists; every creator uses IF NOT
			// EXISTS or a table check, so running createTable on an existing file leaves stored
			// data alone.
			db = context.openOrCreateDatabase("kingSDK.db", Context.MODE_PRIVATE, null);
			createTable();
			updateDatabase();
		}
		catch (Error e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Brings files older than version 3 up once. Example: a version-1 file is stamped 3, loses all
	 * NETBOOKSHELF rows and gains three BOOKMARK2 columns; a version-2 file keeps its shelf rows
	 * and only gains the columns. A fresh file reports version 0 and takes the same path as
	 * version 1.
	 */
	protected void updateDatabase()
	{
		int ver = db.getVersion();
		if (ver < 3)
		{
			// The version is stamped before the ALTER statements run, so the next open skips this
			// block whatever happens below.
			db.setVersion(3);
			if (ver < 2)
			{
				// Only files below version 2 lose their cloud shelf rows; they are not migrated.
				db.delete("NETBOOKSHELF", null, null);
			}
			
			// CHAPTERINDEX and CHPATERNAME back the last two entries of TABLE_BOOKMARK_FLDS, and
			// NETBOOKID is the column the online bookmark methods match on.
			db.execSQL("ALTER TABLE BOOKMARK2 ADD COLUMN CHAPTERINDEX LONG");
			db.execSQL("ALTER TABLE BOOKMARK2 ADD COLUMN CHPATERNAME TEXT");
			db.execSQL("ALTER TABLE BOOKMARK2 ADD COLUMN NETBOOKID LONG");
		}
	}

	/**
	 * Builds the path of the kingSDK preference XML from the app's data folder; falls back to the
	 * fixed /data/data path when the folder is null or the lookup throws.
	 */
	private static String getPrefPath(Context context)
	{
		String preferenceFile = null;
		try
		{
			String dataDir = context.getApplicationInfo().dataDir;
			// Example: a data folder of /data/user/0/pkg gives
			// /data/user/0/pkg/shared_prefs/kingSDK.xml.
			preferenceFile = (dataDir == null) ?
					"/data/data/com.torsaza.framework/shared_prefs/" + PREF_NAME + ".xml" : dataDir + "/shared_prefs/" + PREF_NAME + ".xml";
		}
		catch (Error e)
		{
			preferenceFile = "/data/data/com.torsaza.framework/shared_prefs/" + PREF_NAME + ".xml";
		}
		catch (Exception e)
		{
			preferenceFile = "/data/data/com.torsaza.framework/shared_prefs/" + PREF_NAME + ".xml";
		}

		return preferenceFile;
	}

	/**
	 * Copies the database file and the preference XML into appBackDir as kingSDK.db and
	 * kingSDK.xml. A failed copy is only logged, so the method returns normally even when nothing
	 * was saved.
	 */
	public static void backup(Context context) throws Exception
	{
		String destFileName = context.getDatabasePath("kingSDK.db").getAbsolutePath();
		if (!FileSystem.copyFile(destFileName, appBackDir + "/kingSDK.db", false))
		{
			Log.e("", "Backup database:kingSDK.db failed");
		}

		destFileName = getPrefPath(context);
		if (!FileSystem.copyFile(destFileName, appBackDir + "/kingSDK.xml", false))
		{
			Log.e("", "Backup database:kingSDK.db failed");
		}
	}

	/**
	 * Copies both backup files back over the live database and preference file and then reopens
	 * the database, so the running instance sees the restored rows. Preferences already loaded in
	 * memory are not refreshed here; reloadSetting does that.
	 */
	public static void restore(Context context) throws Exception
	{
		String destFileName = context.getDatabasePath("kingSDK.db").getAbsolutePath();
		String destFileNameOfXML = getPrefPath(context);
		// With || the preference copy is skipped when the database copy already failed; either
		// failure throws with the localized missing-backup-folder message.
		if (!FileSystem.copyFile(appBackDir + "/kingSDK.db", destFileName, false)
				|| !FileSystem.copyFile(appBackDir + "/kingSDK.xml", destFileNameOfXML, false))
		{
			throw new Exception(context.getString(R.string.err_restore_not_found_bkdir));	
		}

		// 重新打开数据库
		if (instance() != null)
		{
			// Reopening is skipped when no instance exists, since the next startService opens the
			// restored file anyway.
			instance().reopenDatabase();
		}
	}

	/**
	 * True only for MEDIA_MOUNTED, which is readable and writable storage; a read-only mount
	 * counts as absent.
	 */
	public static boolean isSdCardExist()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Caches <external storage>/<package name>; when getSDCardDir returns null the field stays
	 * null and the lookup is retried on the next call.
	 */
	public static String getAppRootDir()
	{
		if (appRootDir == null)
		{
			appRootDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName());
		}

		return appRootDir;
	}

	/**
	 * Unlike getAppRootDir, a null storage root is concatenated into the text null/Fonts, which is
	 * non-null and therefore stays cached.
	 */
	public static String getAppFontDir()
	{
		if (appFontsDir == null)
		{
			appFontsDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/Fonts";
		}

		return appFontsDir;
	}
	
	/**
	 * Same lazy pattern as getAppFontDir, for the BookShelf folder.
	 */
	public static String getBookShelfDir()
	{
		if (appShelfDir == null)
		{
			appShelfDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/BookShelf";
		}
		
		return appShelfDir;
	}

	/**
	 * Appends name to the external storage root, e.g. "/Fonts" gives <root>/Fonts; returns null
	 * when the root is unavailable or the lookup throws. name is expected to begin with a slash.
	 */
	public static String getSDCardDir(String name)
	{
		String strPath = null;
		try
		{
			File file = Environment.getExternalStorageDirectory();
			if (file != null)
			{
				strPath = file.getAbsolutePath() + name;
			}
		}
		catch (Exception e)
		{
		}

		return strPath;
	}

	/**
	 * Same lazy pattern as getAppFontDir, for the Covers folder.
	 */
	public static String getCoverfDir()
	{
		if (appCoverDir == null)
		{
			appCoverDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/Covers";
		}

		return appCoverDir;
	}

	/**
	 * Same lazy pattern, for the hidden .Cache folder.
	 */
	public static String getCacheDir()
	{
		if (appCacheDir == null)
		{
			appCacheDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/.Cache";
		}

		return appCacheDir;
	}

	/**
	 * Same lazy pattern, for the Downloads folder.
	 */
	public static String getAppDownloadDir()
	{
		if (appDownDir == null)
		{
			appDownDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/Downloads";
		}

		return appDownDir;
	}

	/**
	 * Same lazy pattern, for the hidden .Online folder that the chapter cache helpers below build
	 * on.
	 */
	public static String getOnlineCacheDir()
	{
		if (appOnlineCacheDir == null)
		{
			appOnlineCacheDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/.Online";
		}

		return appOnlineCacheDir;
	}

	/**
	 * Joins the cached online folder with the book and volume ids, e.g. <online>/12/7. It reads
	 * appOnlineCacheDir directly, so that field must already be set by initAppRootDir,
	 * getOnlineCacheDir or getFullChapterKocFilePath.
	 */
	public static String getOnlineSingleChapterCacheDir(Context ctx, String bookId, String volumeId)
	{
		return appOnlineCacheDir + "/" + bookId + "/" + volumeId;
	}

	/**
	 * Path of a volume cached as one file: book 12, volume 7 gives <online>/12/7.koc. Fills
	 * appOnlineCacheDir itself when it is still null.
	 */
	public static String getFullChapterKocFilePath(String bookId, String volumeId)
	{
		if (appOnlineCacheDir == null)
		{
			appOnlineCacheDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/.Online";
		}
		
		StringBuilder builder = new StringBuilder(appOnlineCacheDir);
		builder.append("/");
		builder.append(bookId);
		builder.append("/");
		builder.append(volumeId);
		builder.append(".koc");
		
		return builder.toString();
	}
	
	/**
	 * Makes sure the per-volume folder exists before returning the path of one numbered part
	 * inside it, so a caller can write the file straight away.
	 */
	public static String assureSingleChapterKocPath(String bookId, String volumeId, int kocIndex)
	{
		String strPath = getSingleChapterKocDirectory(bookId, volumeId);
		if(!FileSystem.dirIsExist(strPath))
			FileSystem.createDir(strPath);
		
		return getSingleChapterKocFilePath(bookId, volumeId, kocIndex);
	}

	/**
	 * Per-volume folder ending in a slash, e.g. <online>/12/7/. Reads appOnlineCacheDir without
	 * filling it.
	 */
	public static String getSingleChapterKocDirectory(String bookId, String volumeId)
	{
		StringBuilder builder = new StringBuilder(appOnlineCacheDir);
		builder.append("/");
		builder.append(bookId);
		builder.append("/");
		builder.append(volumeId);
		builder.append("/");
		
		return builder.toString();
	}
	
	/**
	 * Example: book 12, volume 7, index 3 gives <online>/12/7/7_3.koc, so every part of a volume
	 * sits in a folder named after that volume.
	 */
	public static String getSingleChapterKocFilePath(String bookId, String volumeId, int kocIndex)
	{
		StringBuilder builder = new StringBuilder(appOnlineCacheDir);
		builder.append("/");
		builder.append(bookId);
		builder.append("/");
		builder.append(volumeId);
		builder.append("/");
		builder.append(volumeId);
		builder.append("_");
		builder.append(kocIndex);
		builder.append(".koc");
		
		return builder.toString();
	}
	
	/**
	 * Sets every cached folder field from one fresh root and creates each folder that does not
	 * exist yet. It is the only place appBackDir receives a value.
	 */
	public static void initAppRootDir() throws Exception
	{
		appRootDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName());
		if (!FileSystem.dirIsExist(appRootDir))
		{
			FileSystem.createDir(appRootDir);
		}
		// Overwrites any value a getter cached earlier, so all later getters return these paths.
		appBackDir = appRootDir + "/Backup";
		if (!FileSystem.dirIsExist(appBackDir))
		{
			FileSystem.createDir(appBackDir);
		}
		appFontsDir = appRootDir + "/Fonts";
		if (!FileSystem.dirIsExist(appFontsDir))
		{
			FileSystem.createDir(appFontsDir);
		}
		appDownDir = appRootDir + "/Downloads";
		if (!FileSystem.dirIsExist(appDownDir))
		{
			FileSystem.createDir(appDownDir);
		}
		appShelfDir = appRootDir + "/BookShelf";
		if (!FileSystem.dirIsExist(appShelfDir))
		{
			FileSystem.createDir(appShelfDir);
		}
		appCoverDir = appRootDir + "/Covers";
		if (!FileSystem.dirIsExist(appCoverDir))
		{
			FileSystem.createDir(appCoverDir);
		}
		appCacheDir = appRootDir + "/.Cache";
		if (!FileSystem.dirIsExist(appCacheDir))
		{
			FileSystem.createDir(appCacheDir);
		}
		appOnlineCacheDir = appRootDir + "/.Online";
		if (!FileSystem.dirIsExist(appOnlineCacheDir))
		{
			FileSystem.createDir(appOnlineCacheDir);
		}

	}
	
	/**
	 * Runs each table creator; each one catches its own failure, so one table that cannot be made
	 * does not stop the others. Each creator's ALTER steps only need their own table, so the order
	 * here does not matter.
	 */
	public void createTable()
	{
		createBookTable();					// 书籍
		createUrlTable();					// 章节

		createCloudBookshelfTable();		// 云书架
		createBookmarkTable();				// 书签
		createHistoryTable();				// 最近阅读
		createDownloadTaskTable();			// 下载任务
		createSoftwareTable();				// 软件

		createThemeTable();					// 主题

		createAnnotationTable();			// 批注表

		createNBSTable();
		createNAMESTable();
		createPasswordTable();				// 密码表

		createWhatNewTable();				// 新版本表
		createCloundMsgTable();				// 云消息表
		
		createBannerTable();				// 封推

		createUserProfileTable();
		
		createUploadBookTable();
		
		createBatchDownloadTable();
		
		createListTable();
		
		CreateWoReaderBookTable();
		CreateWoReaderBookListTable();
		
		CreateHeReaderBookListTable();
	}

	/**
	 * Counts sqlite_master entries of type table with this name; false when the database is closed
	 * or the query fails. The name is spliced into the SQL text, so it must be a plain table name
	 * without quotes.
	 */
	private boolean tableIsExist(String strTableName)
	{
		Cursor cursor;
		long nRet = 0;
		try
		{
			if ((db == null) || !db.isOpen())
			{
				return false;
			}

			StringBuffer whereClause = new StringBuffer();
			whereClause.append("type='table' and name='");
			whereClause.append(strTableName);
			whereClause.append("'");

			// TABLE_BOOKMARK_COUNT_FLDS supplies COUNT(*) as the only selected column.
			cursor = db.query("sqlite_master", TABLE_BOOKMARK_COUNT_FLDS, whereClause.toString(), null, null, null, null);
			cursor.moveToFirst();
			// COUNT(*) returns one row, so the count read here is 0 or 1.
			nRet = cursor.isAfterLast() ? 0 : cursor.getLong(0);

			cursor.close();
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}

		return nRet > 0;
	}

	/**
	 * Empties HISTORY only; the BOOKS, URLS and bookmark rows those entries pointed to stay until
	 * deleteUnuseBookInfosInDb or clearAllBook removes them.
	 */
	public void clearLocalBookShelf()
	{
		try
		{
			db.delete("HISTORY", null, null);
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}

	/**
	 * Wipes local reading data and purchased-chapter rows; NETBOOKSHELF, login, theme and settings
	 * data are kept. Failures are swallowed, so a partial wipe is possible.
	 */
	public void clearDB()
	{
		try
		{
			db.delete("ANNOTATION", null, null);
			db.delete("BOOKMARK2", null, null);
			db.delete("BOOKS", null, null);
			db.delete("URLS", null, null);
			db.delete("HISTORY", null, null);
			db.delete("BOOKLIST", null, null);
			// Deletes download tasks whose RES_STATUS is 8.
			removeTasks(8);
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * VACUUM rebuilds the file to give back space freed by deletes; it cannot run inside an open
	 * transaction and its failure is swallowed here.
	 */
	public void compressDB()
	{
		try
		{
			db.execSQL("VACUUM");
		}
		catch (Exception e)
		{
		}
		catch(Error e)
		{
		}
	}
	
	// BOOKS: 记录了所有被阅读过的文件信息

	// 字段说明
	// _ID: 自动编号
	// BOOKPATH: 文件路径
	// LASTURLID:　最新阅读过的章节记录ID
	private boolean createBookTable()
	{
		boolean bFlag = false;
		StringBuilder builder = new StringBuilder();

		builder.append("CREATE TABLE IF NOT EXISTS ").append("BOOKS").append("(");
		builder.append("_ID INTEGER PRIMARY KEY autoincrement, ");
		builder.append("BOOKPATH TEXT, ");
		builder.append("LASTURLID LONG, ");
		// The CREATE makes FACEBOOK; FACEBOOK3, the column cover images are written to, comes from
		// the ALTER below.
		builder.append("FACEBOOK BLOB NULL").append(");");

		try
		{
			db.execSQL(builder.toString());
			// The unique index makes a second insert with an existing BOOKPATH fail, so a path
			// maps to one book row.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IX_BOOKPATH ON BOOKS(BOOKPATH);");

			bFlag = true;
		}
		catch (Exception e)
		{
			// If the table cannot be created, the FACEBOOK3 step is skipped and false is returned.
			return bFlag;
		}

		try
		{
			// Throws once FACEBOOK3 exists, which is the normal case after the first run; the
			// failure is ignored, so this works as an add-if-missing step.
			db.execSQL("ALTER TABLE BOOKS ADD COLUMN FACEBOOK3 BLOB NULL");
		}
		catch (Exception e)
		{
		}

		return bFlag;
	}

	/**
	 * Builds a literal BOOKPATH match, doubling single quotes so a path a'b.txt becomes
	 * 'a''b.txt'. A null path produces BOOKPATH='null', which only matches a row storing that
	 * text.
	 */
	public Book findBookByPath(final String strPath)
	{
		// Replaces each single quote with two, the SQL escape for a quote inside a quoted literal.
		String strNewPath = strPath == null ? strPath : strPath.replace("'", "\'\'");
		StringBuffer buffer = new StringBuffer();
		buffer.append("BOOKPATH=");
		buffer.append("'").append(strNewPath).append("'");

		return findBookImpl(buffer.toString());
	}

	/**
	 * Ids of 0 or below mean a book that was never stored, so null is returned without a query.
	 */
	public Book findBookById(long lId)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("_ID=").append(lId);

		return lId > 0 ? findBookImpl(buffer.toString()) : null;
	}

	/**
	 * Points a book at a new path and rewrites each of its URLS rows by substring replacement.
	 * Example: renaming /a/b.txt to /a/c.txt turns a stored /a/b.txt plus any suffix into /a/c.txt
	 * with the same suffix. Returns false when no valid book has the old path or a step throws;
	 * without a transaction, updates made before a failure stay.
	 */
	public boolean renameBook(final String oldName, final String newName)
	{
		try
		{
			Book book = findBookByPath(oldName);
			if (book == null || !book.isValid())
			{
				return false;
			}

			ContentValues values = new ContentValues();
			values.put("BOOKPATH", newName);
			db.update("BOOKS", values, "_ID=" + book.id, null);
			
			// Rows are collected first and written after the cursor is closed, so no update runs
			// while the query is still being read.
			ArrayList<BookUrl> list = new ArrayList<BookUrl>();
			Cursor cursor = db.query("URLS", TABLE_URLS_FLDS,
					"BOOKID=" + book.id, null, null, null, null);
			
			cursor.moveToFirst();
			
			values.clear();
			while(!cursor.isAfterLast())
			{
				BookUrl url = new BookUrl();
				url.url = cursor.getString(2);
				url.id = cursor.getLong(0);
				
				if (url.url != null)
				{
					// replace changes every occurrence of the old text in the path, not only a
					// leading one.
					url.url = url.url.replace(oldName, newName);
					list.add(url);
				}
				
				cursor.moveToNext();
			}
			cursor.close();
			
			for (int i = 0; i < list.size(); i++)
			{
				BookUrl url = list.get(i);
				// values was cleared before the loop, so each update sets only FULLPATH and leaves
				// progress untouched.
				values.put("FULLPATH", url.url);
				db.update("URLS", values, "_ID=" + url.id, null);
			}
		
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Error e)
		{
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Returns the first BOOKS row matching the raw where clause, or null. A null clause selects
	 * the whole table, which loadLastReadFile uses to get the first book row.
	 */
	private Book findBookImpl(final String where)
	{
		Book book = null;
		try
		{
			if ((db == null) || !db.isOpen())
			{
				return book;
			}

			Cursor cursor = db.query("BOOKS", TABLE_BOOKS_FLDS, where, null, null, null, null);
			cursor.moveToFirst();

			if (cursor.isAfterLast() == false)
			{
				book = new Book();
				book.id = cursor.getLong(0);
				book.path = cursor.getString(1);
				book.lastUrlId = cursor.getLong(2);
			}

			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Error e)
		{
			e.printStackTrace();
		}

		return book;
	}

	/**
	 * Inserts when the book is not yet valid and keeps the new row id in book.id, so callers can
	 * use it at once; otherwise updates by id. FACEBOOK3 is not written, so a stored cover
	 * survives. Requires db to be non-null.
	 */
	private boolean saveOrUpdateBook(Book book)
	{
		boolean bFlag = false;
		if (book != null && db.isOpen())
		{
			ContentValues values = new ContentValues();
			values.put("BOOKPATH", book.path);
			values.put("LASTURLID", book.lastUrlId);

			// book.isValid() decides insert versus update; a book read from the table is valid, a
			// new Book is not.
			if (!book.isValid())
			{
				// insert returns -1 on failure, for example when BOOKPATH already exists under the
				// unique index; book.id then becomes -1 and the book stays invalid.
				book.id = db.insert("BOOKS", "_ID", values);
			}
			else
			{
				db.update("BOOKS", values, "_ID=" + Long.toString(book.id), null);
			}

			bFlag = true;
		}

		return bFlag;
	}

	/**
	 * Removes a book and every row that refers to it by BOOKID in HISTORY, BOOKMARK2, URLS,
	 * ANNOTATION and BOOKLIST. NETBOOKSHELF rows for the book are kept.
	 */
	public void deleteBookById(long lId)
	{
		if (lId > 0 && db.isOpen())
		{
			db.delete("HISTORY", "BOOKID=" + lId, null);			
			db.delete("BOOKMARK2", "BOOKID=" + lId, null);
			db.delete("URLS", "BOOKID=" + lId, null);
			db.delete("ANNOTATION", "BOOKID=" + lId, null);
			db.delete("BOOKS", "_ID=" + lId, null);
			db.delete("BOOKLIST", "BOOKID=" + lId, null);
		}
	}

	/**
	 * Same tables as deleteBookById, but every row in them.
	 */
	public void clearAllBook()
	{
		if (db.isOpen())
		{
			db.delete("HISTORY", null, null);
			db.delete("BOOKMARK2", null, null);
			db.delete("URLS", null, null);
			db.delete("ANNOTATION", null, null);
			db.delete("BOOKS", null, null);
			db.delete("BOOKLIST", null, null);
		}
	}
	
	/**
	 * Drops bookmarks, urls, annotations and books whose book id appears in neither HISTORY nor
	 * NETBOOKSHELF. Example: book 5 removed from history and not on any cloud shelf loses all four
	 * kinds of rows; a book still on some user's shelf keeps them.
	 */
	public void deleteUnuseBookInfosInDb()
	{
		String[] strs = {"BOOKMARK2", "URLS", "ANNOTATION", "BOOKS"};
		// Paired by index with strs: BOOKS is keyed by _ID, the other tables by BOOKID.
		String[] strs2 = { "BOOKID", "BOOKID", "BOOKID", "_ID" };
		
		try
		{
			for(int i=0;i<strs.length;i++)
			{
				// %1$s is the table and %2$s its key column, which the pattern uses twice, once
				// per subquery.
				String execSql = String.format("delete from %1$s where %2$s not in (select BOOKID from HISTORY) and %2$s not in (select BOOKID from NETBOOKSHELF)", strs[i], strs2[i]);
				db.execSQL(execSql);
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}   

	/**
	 * Decodes the stored cover bytes; null when no cover is stored or the bytes are not an image,
	 * since decodeByteArray returns null for data it cannot read.
	 */
	public Bitmap getFaceBook(long lBookId)
	{
		Bitmap bmp = null;
		byte[] buf = getFaceBookImpl(lBookId);

		if (buf != null)
		{
			try
			{
				bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length);
			}
			catch (Exception e)
			{
			}
			catch (Error e)
			{
			}
		}

		return bmp;
	}

	/**
	 * Checks for the blob without decoding it, though the whole blob is still loaded to do so.
	 */
	public boolean hasFaceBook(long lBookId)
	{
		return getFaceBookImpl(lBookId) != null;
	}

	/**
	 * Returns the FACEBOOK3 blob of the book, or null when the row is missing, the column is NULL
	 * or the query fails.
	 */
	private byte[] getFaceBookImpl(long lBookId)
	{
		Cursor cursor;
		String where = "_ID=" + lBookId;
		byte[] buf = null;

		try
		{
			if ((db == null) || !db.isOpen())
			{
				return buf;
			}

			cursor = db.query("BOOKS", TABLE_BOOKS_FLDS2, where, null, null, null, null);
			cursor.moveToFirst();

			buf = cursor.isAfterLast() ? null : cursor.getBlob(3);

			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Error e)
		{
			e.printStackTrace();
		}

		return buf;
	}

	/**
	 * Stores the bitmap as PNG bytes in FACEBOOK3; passing null stores NULL and clears the cover.
	 * Returns true only when a row with that id was changed; a missing book gives false and
	 * nothing is inserted.
	 */
	public boolean saveFaceBook(long lBookId, Bitmap bitmap)
	{
		boolean bFlag = false;
		byte[] buf = null;

		try
		{
			String where = "_ID=" + lBookId;
			if ((db == null) || !db.isOpen())
			{
				return bFlag;
			}

			ContentValues values = new ContentValues();

			if (bitmap != null)
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect on the bytes produced.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				buf = stream.toByteArray();
				stream.close();
			}

			// Put even when buf is null, which is how a null bitmap clears the column.
			values.put("FACEBOOK3", buf);

			// update returns the number of changed rows; 0 means no book has this id.
			if (db.update("BOOKS", values, where, null) > 0)
			{
				bFlag = true;
			}
		}
		catch (Exception e)
		{
		}

		return bFlag;
	}
	
	// FENGTUI: 封推
	private boolean createBannerTable()
	{
		boolean bFlag = false;
		StringBuilder builder = new StringBuilder();

		builder.append("CREATE TABLE IF NOT EXISTS ").append("FENGTUI").append("(");
		builder.append("_ID INTEGER PRIMARY KEY autoincrement, ");
		builder.append("BANNER_ID TEXT, ");
		builder.append("COVER TEXT, ");
		builder.append("TYPE TEXT, ");
		builder.append("GOURL TEXT, ");
		builder.append("EXTRA TEXT, ");
		builder.append("CNAME TEXT, ");
		// XID is read back with getLong by findAdinfoById and written from info.id by saveBannerS.
		builder.append("XID LONG").append(")");

		try
		{
			db.execSQL(builder.toString());

			bFlag = true;
		}
		catch (Exception e)
		{
		}

		return bFlag;
	}


    /**
     * Any column added after the first release must be added by an ALTER step below as well as to
     * the projections; a column placed only in this CREATE statement never reaches databases that
     * already have the table.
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
            // If the base table cannot be created, false is returned before any column step runs.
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
        } catch (Exception e) {
        }
        try {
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

    /**
     * 根据banner的id查询
     */
    public List<NBSAdInfo> findAdinfoById(String bannerId) {
        // Returns an empty list, never null, for an empty id, a closed database or a failure. Only
        // cover, target url, extra text, category name and id are copied; the stored TYPE is not
        // read back.
        List<NBSAdInfo> listSearch = new ArrayList<NBSAdInfo>();

        if (StringUtil.isEmpty(bannerId))
            return listSearch;
        try {
            if (this.db == null || !this.db.isOpen())
                return listSearch;

            // The banner id is bound as a parameter, so it needs no quoting.
            String where = TABLE_FENGTUI_FLDS[1] + "=?";
            Cursor cu = db.query("FENGTUI", TABLE_FENGTUI_FLDS, where, new String[]{bannerId}, null, null, null);
            cu.moveToFirst();
            while (!cu.isAfterLast()) {
                NBSAdInfo adinfo = new NBSAdInfo();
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

        // Empty ids return without deleting, so rows stored without a banner id cannot be removed
        // through this method.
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
        if (listS == null || listS.size() == 0)
            return;
        if (StringUtil.isEmpty(bannerId))
            return;

        // Old rows for the banner are removed first, so the stored list is replaced rather than
        // merged.
        deletByBannerId(bannerId);
        try {
            if (db == null || !db.isOpen())
                return;
            for (NBSAdInfo info : listS) {

                ContentValues values = new ContentValues();

                values.put(TABLE_FENGTUI_FLDS[1], bannerId);
                // Empty strings are skipped and those columns stay NULL rather than ''.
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
                // The id is written in every row, even when it is 0.
                values.put(TABLE_FENGTUI_FLDS[7], info.id);


                // Rows are inserted one at a time without a transaction, so a failure midway
                // leaves part of the list stored.
                db.insert("FENGTUI", TABLE_FENGTUI_FLDS[0], values);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 更新书籍的下载数，并将CPRS置为2
     */
    public boolean insertDownCounts(String netBookId, String userId, int downCount) {
        boolean isSuccess = false;
        if (netBookId == null)
            return isSuccess;
        try {
            if (this.db.isOpen()) {
                ContentValues values = new ContentValues();
                // Only an existing row of this net book and user is changed; an unknown book
                // returns false and nothing is inserted.
                if (hasTheBook(netBookId, userId)) {
                    values.put(TABLE_NETBOOKSHELF_DOWNCOUNT_FLD[0], downCount);
                    values.put(TABLE_NETBOOKSHELF_CPRS_FLD[0], 2);
                    String where = "NETBOOKID=? and USERID=?";
                    // String.valueOf turns a null userId into the text "null", which only matches
                    // rows stored with that text.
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

    /**
     * Copies the book's cprs and es onto its existing shelf row; as with insertDownCounts, nothing
     * is inserted for a book without a row.
     */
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

        // True when at least one NETBOOKSHELF row has this net book id and user; a null id, a
        // closed database or a failed query give false.
        boolean isHave = false;
        try {
            if (this.db == null || !this.db.isOpen() || netBookId == null)
                return false;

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
        // DOWNCOUNT of the first matching row, or 0 when there is no row, the column is NULL
        // (getInt reads NULL as 0) or the query fails.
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
        // Removes every user's shelf rows, not only the current user's, and empties the in-memory
        // cloudHistory so the cache and the table agree.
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
        // Builds one user's cloud history in _ID order, which is insertion order. Each shelf row
        // is joined to its URLS row by URLID; rows with a URLID of 0 or pointing at a missing URLS
        // row are skipped, so the result can be shorter than the shelf.
        ReadHistory cloudHistory = new ReadHistory();
        if (StringUtil.isEmpty(userId))
            return cloudHistory;
        try {
            if (cloudHistory == null || this.db == null || !this.db.isOpen())
                return cloudHistory;

            // The ordering rides inside the selection text; it works because query() gets no
            // orderBy of its own, so nothing is appended after the where text.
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
                // A URLID of 0 or below means the shelf row was never linked to a local location.
                if (recodUrlId > 0) {
                    bookUrl = findBookUrlById(recodUrlId);
                }


                if (bookUrl != null) {
                    bookUrl.netBookId = netBookId;
                    bookUrl.netRecodId = recodId;
                    // ISLB 1 marks a book with new volumes; any other stored value counts as not
                    // updated.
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
        // Returns the stored cover url, or null for an empty user id, no matching row or a failed
        // query.
        String imageUrl = null;
        if (StringUtil.isEmpty(userId))
            return imageUrl;
        try {

            if (db == null || !db.isOpen())
                return imageUrl;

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
     * Replaces any shelf row of the book with a new one and adds the url to the in-memory
     * cloudHistory. When ApplicationInfo.cloudHistory is null nothing is stored at all. Because
     * the old row is deleted first, the full-column save finds no row and inserts one.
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

        // One-book version of loadCloudReadHistory: takes the first shelf row of the user and net
        // book, loads its URLS row and copies net id, record id, update flag and vct onto it. null
        // when the shelf row has no URLID or its URLS row is gone.
        BookUrl bookUrl = null;
        if (StringUtil.isEmpty(userId))
            return bookUrl;
        try {
            if (db == null || !db.isOpen())
                return bookUrl;

            String where = "USERID=? and NETBOOKID=" + Long.toString(netId);
            Cursor cu = db.query("NETBOOKSHELF", TABLE_NETBOOKSHELF_URL_FLDS, where, new String[]{userId}, null, null, null);
            cu.moveToFirst();


            // getCount is checked instead of isAfterLast; with zero rows the reads below are
            // skipped.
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
        // Rebuilds a BookNetMark from every column of the user's shelf row; null when no row
        // matches. ES comes from a second query through getBookEs.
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
                // Position 0 is URLID, since TABLE_NETBOOKSHELF_FLDS has no _ID.
                netMark.Url.id = cu.getLong(0);
                netMark.Url.bookId = cu.getLong(1);
                netMark.book_identity = cu.getLong(2);
                netMark.recodId = cu.getLong(3);
                netMark.online_book_type = cu.getString(5);
                netMark.volume_update_time = cu.getString(6);
                netMark.front_image_url = cu.getString(7);
                netMark.group_name = cu.getString(8);
                // ISLOCK is TEXT; a value that is not a number throws here, and the catch below
                // returns the mark holding only the fields read before this line.
                String islbStr = cu.getString(9);
                if (!StringUtil.isEmpty(islbStr)) {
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
                // ISLB: any non-zero value counts as updated.
                netMark.Url.isUpdated = cu.getLong(19) == 0 ? false : true;
                // Looks ES up by NETBOOKID using this method's bookId, not by the local BOOKID
                // column.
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

    /**
     * 获得一本书的ES字段
     */
    public String getBookEs(String userId,String bookId) {

        // ES is stored as a number but read as text, so 3 comes back as "3"; null when there is no
        // row or the query fails.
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

    /**
     * 根据BOOKID获得一本书的CPRS值
     */
    public int getBookCprs(String userId,long bookId) {

        // Matches on the local BOOKID column, unlike getBookCprsByNetBookId; 0 when there is no
        // row, the value is NULL or the query fails.
        int market = 0;
        try {
            if (db == null || !db.isOpen())
                return market;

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

    /**
     * Matches on NETBOOKID; the bound text is converted to a number when compared against the
     * numeric column, so "12" finds 12.
     */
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

        // Matches on the local BOOKID column like getBookCprs and returns DOWNCOUNT, 0 on any
        // miss.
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

    /**
     * Saves a server list of shelf entries; returns false for a null list, a closed database, an
     * empty user or a failure partway through.
     */
    @Override
    public boolean saveCloudReadHistory(String userId,List<BookNetMark> listCloud) {
        try {
            if (listCloud == null || !db.isOpen())
                return false;

            if (StringUtil.isEmpty(userId))
                return false;

            // Walks the list from last to first, so new rows are inserted in reverse list order
            // and the first entry gets the highest _ID.
            for (int i = listCloud.size() - 1; i >= 0; i--) {
                BookNetMark netMark = listCloud.get(i);
                if (netMark == null)
                    continue;

                // For cprs 2 the download count is recomputed from the local KOC header: highest
                // stored index plus one, capped at vct. Example: maxIndex 9 and vct 8 give 8;
                // maxIndex 4 and vct 8 give 5.
                if (netMark.cprs == 2) {
                    KOCHeader koc = KOCFileUtil.readKocHeader(ApplicationInfo.nbsApi.getUserName(), netMark.book_name, netMark.book_identity + "");
                    if (koc != null) {
                        // maxIndex takes the net book id as text.
                        int count = koc.maxIndex(Long.toString(netMark.book_identity)) + 1;
                        if (netMark.vct != null)
                            if (Integer.parseInt(netMark.vct) < count) {
                                count = Integer.parseInt(netMark.vct);
                            }
                        netMark.downCount = count;
                    } else {
                        Log.i("yanlog", "-------------KOC文件不存在---------------");
                        // chapters cached one file each: the count on the shelf stays
                        netMark.downCount = getTheBookDownCount(Long.toString(netMark.book_identity), userId);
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
        // Refuses marks without a url, a positive net book id or a user. compareUpdateBookUrl
        // first ties the url to stored URLS and BOOKS rows; then only the progress columns are
        // written when the stored progress was newer, or every column otherwise. Returns true once
        // that first step succeeds, whether or not a row was actually written.
        boolean isSave = false;
        if (netMark == null || netMark.Url == null || !db.isOpen() || netMark.Url.netBookId <= 0|| StringUtil.isEmpty(userId))
            return isSave;

        BookUrl url = netMark.Url;

        // Returns false only when the url text is missing or does not parse to a file path.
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


	/**
	 * Upserts the shelf row of one user and net book. A new row gets ids, update time, cover, ISLB
	 * and dput; an existing row keeps its ISLB unless isVolumeUpate finds newer volumes, and keeps
	 * VCT when cprs is 3. Empty text fields are left out so they never overwrite stored values.
	 */
	private void updateNetMarkAllColum(String owner, BookNetMark nm,
			boolean isMoreRecord, boolean updateContent) {
		if (StringUtil.isEmpty(owner)) {
			return;
		}
		// -1 means this user has no row for the net book yet.
		long id = findByNetBookId(owner, nm.Url.netBookId);
		ContentValues values = new ContentValues();
		if (id < 0) {
			// 新纪录
			values.put("URLID", nm.Url.id);
			values.put("BOOKID", nm.Url.bookId);
			values.put("NETBOOKID", nm.Url.netBookId);
			values.put("USERID", owner);
			// A record id of -1 or less means unknown and leaves the column as it is.
			if (nm.Url.netRecodId > -1) {
				values.put("NETRECORDID", nm.Url.netRecodId);
			}
			values.put("VOLUMEUPDATETIME", nm.volume_update_time);

			// 设置封面地址
			if (!StringUtil.isEmpty(nm.front_image_url)) {
				values.put("IMAGEURL", nm.front_image_url);
			}

			values.put("ISLB", nm.Url.isUpdated ? 1 : 0);
			// New rows always store dput; existing rows only when updateContent is true.
			values.put("dput", nm.dput);
		} else {

			values.put("URLID", nm.Url.id);
			values.put("BOOKID", nm.Url.bookId);
			values.put("NETBOOKID", nm.Url.netBookId);
			if (nm.Url.netRecodId > -1) {
				values.put("NETRECORDID", nm.Url.netRecodId);
			}

			// 设置封面地址
			if (!StringUtil.isEmpty(nm.front_image_url)) {
				values.put("IMAGEURL", nm.front_image_url);
			}

			// isMoreRecord skips the volume check, so ISLB keeps its stored value.
			if (!isMoreRecord) {

				// isVolumeUpate may also change nm.volume_update_time and nm.Url.isUpdated, and
				// the lines below store those changed values.
				if (isVolumeUpate(owner, nm)) {// 卷组更新标记
					values.put("ISLB", nm.Url.isUpdated ? 1 : 0);
				}
			}

			if (!StringUtil.isEmpty(nm.volume_update_time)) {
				values.put("VOLUMEUPDATETIME", nm.volume_update_time);
			}
		}

		if (!StringUtil.isEmpty(nm.iswr)) {
			values.put("ISWR", nm.iswr);
		}
		if (!StringUtil.isEmpty(nm.wrvd)) {
			values.put("WRVD", nm.wrvd);
		}
		if (!StringUtil.isEmpty(nm.uat)) {
			values.put("UAT", nm.uat);
		}

		if (!StringUtil.isEmpty(nm.vid)) {
			values.put("VID", nm.vid);
		}

		if (!StringUtil.isEmpty(nm.vn)) {
			values.put("VN", nm.vn);
		}

		if (!StringUtil.isEmpty(nm.oid)) {
			values.put("OID", nm.oid);
		}
		if (!StringUtil.isEmpty(nm.isc)) {
			values.put("ISC", nm.isc);
		}
		if (!StringUtil.isEmpty(nm.book_name)) {
			values.put("BN", nm.book_name);// 书籍名称
		}
		if (!StringUtil.isEmpty(nm.es)) {
			values.put("ES", nm.es);
		}

		values.put("CPRS", nm.cprs);
		values.put("MOID", nm.moid);
		values.put("DOWNCOUNT", nm.downCount);
		// These ids are written even when null, so a null clears the stored value.
		values.put("WOID", nm.woid);
		values.put("HEID", nm.heid);
		values.put("CHEID", nm.cheid);
		values.put("CWOID", nm.cwoid);
		values.put("CWOCHID", nm.cwochid);

		if (updateContent) {
			values.put("dput", nm.dput);
		}
		try {

			if (id < 0) {
				if (!StringUtil.isEmpty(nm.vct)) {
					values.put("VCT", nm.vct);
				}
				db.insert("NETBOOKSHELF", "_ID", values);
			} else {
				// With cprs 3 an existing row keeps its VCT; a new row stores VCT whatever cprs
				// is.
				if (nm.cprs != 3) {
					if (!StringUtil.isEmpty(nm.vct)) {
						values.put("VCT", nm.vct);
					}
				}
				db.update("NETBOOKSHELF", values, "_ID=" + Long.toString(id),
						null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only the progress-related columns of an existing row; it never inserts, so a book
	 * without a row stays unsaved. Not wrapped in try, so a database failure reaches the caller.
	 */
	public void updateNetMarkPartColum(String owner, BookNetMark nm,
			boolean isMoreRecord, boolean updateContent) {
		if (StringUtil.isEmpty(owner)) {
			return;
		}
		long id = findByNetBookId(owner, nm.Url.netBookId);
		ContentValues values = new ContentValues();

		if (nm.Url.netRecodId > -1) {
			values.put("NETRECORDID", nm.Url.netRecodId);
		}

		if (!isMoreRecord) {

			if (isVolumeUpate(owner, nm)) {// 卷组更新标记
				values.put("ISLB", nm.Url.isUpdated ? 1 : 0);
			}
		}

		if (!StringUtil.isEmpty(nm.volume_update_time)) {
			values.put("VOLUMEUPDATETIME", nm.volume_update_time);
		}

		if (!StringUtil.isEmpty(nm.vct)) {
			values.put("VCT", nm.vct);
		}

		if (!StringUtil.isEmpty(nm.es)) {
			values.put("ES", nm.es);
		}

		values.put("CPRS", nm.cprs);

		if (updateContent) {
			values.put("dput", nm.dput);
		}
		// id is -1 when no row exists, and then nothing is written.
		if (id > 0) {
			db.update("NETBOOKSHELF", values, "_ID=" + Long.toString(id),
					null);
		}
	}

	/**
	 * 是否卷组更新
	 */
	private boolean isVolumeUpate(String owner, BookNetMark nm) {
		// Decides whether the incoming mark has newer volumes than the stored one and sets
		// nm.Url.isUpdated to match. A larger count wins first: stored vct 10, new 12 gives true.
		// Otherwise the later update time decides; when the stored time is as new or newer, nm
		// takes the stored time, is flagged not updated and false is returned.
		boolean b = true;
		BookNetMark nmOlder = getBookNetMark(owner, nm.Url.netBookId);
		String olderUptime = nmOlder.volume_update_time;

		int oldVct = 0;
		int newVct = 0;
		try {
			oldVct = Integer.parseInt(nmOlder.vct);
			newVct = Integer.parseInt(nm.vct);
		} catch (Exception e) {
			oldVct = 0;
		}

		// A larger new count sets the flag and returns true without looking at times.
		if (oldVct < newVct) {
			nm.Url.isUpdated = true;
		} else {

			if (!StringUtil.isEmpty(nm.volume_update_time)) {
				if (!StringUtil.isEmpty(olderUptime)) {
					// 哪个大用哪个时间
					if (StringUtil.compactTime(olderUptime,
							nm.volume_update_time) < 0) {
						// Reached when compactTime(stored, new) is below 0, which this code treats
						// as the stored time being earlier.
						nm.Url.isUpdated = true;
					} else {
						nm.volume_update_time = olderUptime;
						nm.Url.isUpdated = false;
						b = false;
					}
				} else {
					b = false;
				}
			} else {
				b = false;
			}
		}
		return b;
	}

	// 比较bookUrl，并更新为最新
	private boolean compareUpdateBookUrl(String owner, BookUrl bUrl,
			boolean isMoreRecord) {
		// Makes bUrl point at stored URLS and BOOKS rows, creating them when needed, and picks the
		// newer progress. Lookups run by net book id on the user's shelf, then by FULLPATH, and
		// finally a new URLS row plus a BOOKS row for the file. An already stored url is accepted
		// as it is.
		if (bUrl.isValid()) {
			return true; // 不用操作
		}
		if (bUrl.url == null) {
			return false;
		}
		KJFileUrl url = KJFileUrl.parse(bUrl.url);
		if (url == null || url.filePath == null) {
			return false;
		}
		BookUrl curUrlNet = findBookUrlByNetBookId(owner, bUrl.netBookId);
		if (curUrlNet != null) { // 找到对应的URlNet
			// For batch records only the book id is taken over, and the row is rewritten when the
			// paths match; read dates are not compared.
			if (isMoreRecord) {
				bUrl.bookId = curUrlNet.bookId;
				if (bUrl.url.equalsIgnoreCase(curUrlNet.url)) {

					saveOrUpdateBookUrl(bUrl);
				}
			} else {
				// Local read date as new or newer than the stored one: local progress wins and is
				// written over the stored row when the paths match.
				if (StringUtil.compactTime(bUrl.lastReadDate,
						curUrlNet.lastReadDate) >= 0) {
					bUrl.bookId = curUrlNet.bookId;
					if (bUrl.url.equalsIgnoreCase(curUrlNet.url)) {

						// Same text position on both sides: only the id is copied and nothing is
						// written.
						if (bUrl.lastReadBmc != null
								&& curUrlNet.lastReadBmc != null
								&& bUrl.lastReadBmc.txtPos == curUrlNet.lastReadBmc.txtPos) {
							bUrl.id = curUrlNet.id; // 更新
						} else {

							bUrl.id = curUrlNet.id; // 更新
							saveOrUpdateBookUrl(bUrl);
						}
					}
				} else {
					// 拿最新的数据进行处理
					bUrl.bookId = curUrlNet.bookId;
					// Stored progress is newer: bUrl takes the stored id, position and path, and
					// isNeedUpload sends saveOrUpdateCloudBookShelf down the partial-column path.
					bUrl.id = curUrlNet.id;
					bUrl.lastReadDate = curUrlNet.lastReadDate;
					bUrl.lastReadBmc = curUrlNet.lastReadBmc;
					bUrl.url = curUrlNet.url;

					bUrl.isNeedUpload = true;// 与上传比较

				}
			}
		}

		if (bUrl.isValid()) {
			return true;
		}
		// Second lookup by exact path, for a location stored locally but not on this user's shelf.
		BookUrl curUrl = findBookUrlByFullPath(bUrl.url);
		if (curUrl != null) {
			bUrl.id = curUrl.id; // 更新
			bUrl.bookId = curUrl.bookId; // 更新bookid
			// Progress is rewritten only when both sides carry a bookmark; otherwise only the ids
			// are taken over.
			if (bUrl.lastReadBmc != null && curUrl.lastReadBmc != null) {
				saveOrUpdateBookUrl(bUrl);
			}
		}
		if (bUrl.isValid()) {
			return true;
		}
		// Nothing stored yet: the url is inserted first so its new id can become the book's
		// lastUrlId.
		saveOrUpdateBookUrl(bUrl);
		Book book = findBookByPath(url.filePath);
		if (book != null) {
			// do nothing
		} else {
			book = new Book(); // 没找到book，先创建
			book.path = url.filePath;
		}
		book.lastUrlId = bUrl.id;
		saveOrUpdateBook(book);

		// A url inserted without a book id gets it now, which takes a second write.
		if (bUrl.bookId <= 0) { // 更新bookUrl的bookID
			bUrl.bookId = book.id;
			saveOrUpdateBookUrl(bUrl);
		}
		return true;
	}

	/**
	 * 清除卷组更新标记
	 */
	public boolean updateVolumeUpdateTime(String owner, long netBookId) {
		// Returns true even when no row matched or the update threw; false only for an empty owner
		// or a closed database.
		if (StringUtil.isEmpty(owner) || !db.isOpen()) {
			return false;
		}

		try {
			ContentValues values = new ContentValues();

			values.put("ISLB", 0);

			String s = "NETBOOKID=" + Long.toString(netBookId) + " and USERID=?";
			db.update("NETBOOKSHELF", values, s, new String[] { owner });
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * 删除云书架上的一本书
	 */
	@Override
	public boolean deletCloudBookShelfOneBook(String owner, BookUrl url) {
		// Returns false when no row matched or the database is closed.
		boolean b = false;

		if (StringUtil.isEmpty(owner)) {
			return false;
		}

		if (url == null) {
			return false;
		}

		try {
			if (db.isOpen()) {
				// Same IN form as deleteCloudMoreRecord, here with a single id.
				String s = "NETBOOKID IN (" + Long.toString(url.netBookId)
						+ ") and USERID=?";
				int x = db.delete("NETBOOKSHELF", s, new String[] { owner });
				if (x > 0) {
					b = true;
				}
			}
			return b;
		} catch (Error error) {
			error.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 出现异常时按删除成功处理
		return true;
	}

	@Override
	public boolean deleteCloudMoreRecord(String owner, List<BookUrl> urls) {
		// Deletes all listed books of the owner in one statement. Example: net ids 3, 8 and 11
		// give NETBOOKID IN (3,8,11) and USERID=?. Returns true when at least one row was removed.
		boolean b = false;

		if (StringUtil.isEmpty(owner)) {
			return false;
		}

		if (urls == null || urls.size() < 1) {
			return false;
		}

		try {
			if (db.isOpen()) {
				StringBuffer sb = new StringBuffer();
				sb.append("NETBOOKID IN (");
				for (int i = 0, size = urls.size(); i < size; i++) {
					sb.append(urls.get(i).netBookId);
					if (i < urls.size() - 1) {
						sb.append(",");
					}
				}
				sb.append(")").append(" and ").append("USERID").append("=?");
				int nums = db.delete("NETBOOKSHELF", sb.toString(),
						new String[] { owner });
				if (nums > 0) {
					b = true;
				}
			}
		} catch (Error error) {
			error.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Returns the shelf row's _ID (position 0 of the URL projection), or -1 for an empty owner, a
	 * non-positive id, no match or a failed query.
	 */
	private long findByNetBookId(String owner, long netBookId) {
		if (StringUtil.isEmpty(owner)) {
			return -1;
		}

		if (netBookId <= 0) {
			return -1;
		}
		long id = -1;
		try {
			String s = "NETBOOKID=" + Long.toString(netBookId)
					+ " and USERID=?";
			Cursor c = db.query("NETBOOKSHELF",
					StorageService.TABLE_NETBOOKSHELF_URL_FLDS, s,
					new String[] { owner }, null, null, null);
			c.moveToFirst();
			if (!c.isAfterLast()) {
				id = c.getLong(0);
			}
			c.close();
		} catch (Error e) {
		} catch (Exception e) {
		}

		return id;
	}

	/**
	 * FULLPATH is unique, so one location text maps to one row; BOOKID is indexed for the per-book
	 * deletes and renames. Returns false if any of the three statements fails.
	 */
	private boolean createUrlTable() {
		String sql = "CREATE TABLE IF NOT EXISTS " + "URLS("
				+ "_ID INTEGER PRIMARY KEY autoincrement, " + "BOOKID LONG, "
				+ "FULLPATH TEXT, " + "LASTREADDATE TEXT, "
				+ "CHAPTERCREATEDATE TEXT, " + "LASTREADPOS LONG, "
				+ "LASTREADCONTENT TEXT, " + "CHAPTERS BLOB NULL, "
				+ "READPERCENT FLOAT NULL);";
		boolean hasError = false;
		try {
			db.execSQL(sql);
			sql = "CREATE UNIQUE INDEX IF NOT EXISTS IX_FULLPATH ON URLS(FULLPATH);";
			db.execSQL(sql);
			sql = "CREATE INDEX IF NOT EXISTS IX_BOOKID ON URLS(BOOKID);";
			db.execSQL(sql);
		} catch (Exception e) {
			hasError = true;
		}
		return hasError == false;
	}

	/**
	 * Exact, case-sensitive match with quotes doubled; a null path becomes the text 'null' and
	 * matches nothing normal.
	 */
	private BookUrl findBookUrlByFullPath(String fullpath) {
		if (fullpath != null) {
			fullpath = fullpath.replace("'", "''");
		}
		String s = "FULLPATH='" + fullpath + "'";
		return findBookUrlImpl(s);
	}

	/**
	 * Non-positive ids mean never stored and return null without a query.
	 */
	private BookUrl findBookUrlById(long bookUrlId) {
		return bookUrlId <= 0 ? null : findBookUrlImpl("_ID=" + bookUrlId);
	}

	/**
	 * FULLPATH of the first URLS row whose path contains name anywhere. LIKE treats % and _ inside
	 * name as wildcards and ignores ASCII letter case.
	 */
	public String findBookPathByName(String name) {
		String path = null;
		if (name != null) {
			String s = "FULLPATH like '%" + name.replace("'", "''") + "%'";
			BookUrl url = findBookUrlImpl(s);
			if (url != null) {
				path = url.url;
			}
		}
		return path;
	}

	/**
	 * Follows path, then the URLS row, then its local book id, then the current user's shelf row;
	 * 0 when any link is missing. Requires ApplicationInfo.nbsApi to be set.
	 */
	public int getDownCountFromURLByPath(String path) {
		int downCount = 0;
		BookUrl url = findBookUrlByFullPath(path);

		String userName = ApplicationInfo.nbsApi.getUserName();
		if (url != null && userName != null) {
			downCount = getBookDownCounts(userName, url.bookId);
		}

		return downCount;
	}

	/**
	 * Same chain as getDownCountFromURLByPath, returning CPRS.
	 */
	public int getCopyrightFromURLByPath(String path) {
		int cprs = 0;
		BookUrl url = findBookUrlByFullPath(path);

		String userName = ApplicationInfo.nbsApi.getUserName();
		if (url != null && userName != null) {
			cprs = getBookCprs(userName, url.bookId);
		}

		return cprs;
	}

	/**
	 * Builds a BookUrl from the first matching URLS row; lastReadBmc is always created, so callers
	 * can read its position even when the stored content is NULL. CHAPTERS is not loaded here.
	 */
	private BookUrl findBookUrlImpl(String sqlWhere) {
		BookUrl url = null;
		try {
			if (db != null && db.isOpen()) {
				Cursor c = db.query("URLS",
						StorageService.TABLE_URLS_FLDS, sqlWhere, null, null,
						null, null);
				c.moveToFirst();
				if (!c.isAfterLast()) {
					url = new BookUrl();

					url.id = c.getLong(0);
					url.bookId = c.getLong(1);
					url.url = c.getString(2);
					url.lastReadDate = c.getString(3);
					// Position 4, CHAPTERCREATEDATE, is selected but not copied.
					url.lastReadBmc = new BookmarkWithContent();
					url.lastReadBmc.txtPos = c.getLong(5);
					url.lastReadBmc.setContent(c.getString(6));
					url.lastReadBmc.percent = c.getFloat(7);

				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Writes path, book id and last read position; inserts when not yet valid and keeps the new id
	 * in url.id, otherwise updates by id. Expects url.lastReadBmc and its content to be non-null.
	 * CHAPTERS is left alone, so a saved chapter list survives progress updates.
	 */
	public boolean saveOrUpdateBookUrl(BookUrl url) {
		if (url == null || !db.isOpen()) {
			return false;
		}
		String fullPathTemp = url.url;

		ContentValues values = new ContentValues();
		values.put("FULLPATH", fullPathTemp);
		values.put("BOOKID", url.bookId);
		values.put("LASTREADDATE", url.lastReadDate);
		// Position, content text and percent come from lastReadBmc, the same fields
		// findBookUrlImpl fills.
		values.put("LASTREADPOS", url.lastReadBmc.txtPos);
		values.put("LASTREADCONTENT", url.lastReadBmc.content.toString());
		values.put("READPERCENT", url.lastReadBmc.percent);
		if (!url.isValid()) {
			// An insert with a FULLPATH already stored fails on the unique index and url.id
			// becomes -1.
			url.id = db.insert("URLS", "_ID", values);
		} else {
			db.update("URLS", values, "_ID=" + Long.toString(url.id), null);
		}
		return true;
	}

	/**
	 * The argument is matched against URLS._ID; that row's chapter blob is set to NULL. A
	 * non-positive id or closed database gives false.
	 */
	private boolean clearChapters(long bookId) {
		if (bookId <= 0 || !db.isOpen()) {
			return false;
		}
		String s = "UPDATE URLS SET CHAPTERS = NULL WHERE _ID=" + bookId;
		db.execSQL(s);
		return true;
	}

	/**
	 * Stores the serialized chapter list in CHAPTERS of the URLS row whose _ID is bookId; false
	 * for a non-positive id, null bytes, a closed database or a failed write.
	 */
	private boolean updateChapters(long bookId, byte[] ret) {
		if (bookId <= 0 || ret == null || !db.isOpen()) {
			return false;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("CHAPTERS", ret);
			db.update("URLS", values, "_ID=" + bookId, null);
		} catch (Exception e) {
			// 存在数据库问题
			return false;
		}

		return true;
	}

	/**
	 * Reads CHAPTERS (position 7 of TABLE_URLS_FLDS2) of one URLS row and parses it; null when the
	 * row or blob is missing.
	 */
	private List<BookmarkWithContent> findChapters(long bookId) {
		List<BookmarkWithContent> chapters = null;
		try {
			if (db != null && db.isOpen() && bookId > 0) {
				Cursor c = db.query("URLS",
						StorageService.TABLE_URLS_FLDS2, "_ID=" + bookId, null,
						null, null, null);
				c.moveToFirst();
				if (!c.isAfterLast()) {
					byte[] blob = c.getBlob(7);
					chapters = blob != null ? BookmarkWithContent.read(blob) : null;
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		return chapters;
	}

	private boolean createPasswordTable() {
		String sql = "CREATE TABLE IF NOT EXISTS " + "PWD(" + "ID TEXT, "
				+ "PWD TEXT, " + "UNAME TEXT, " + "NOUSE1 TEXT, "
				+ "NOUSE2 TEXT, " + "NOUSE3 TEXT);";
		boolean hasError = false;
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			hasError = true;
		}
		return hasError == false;
	}

	/**
	 * Keeps at most one password row: the table is emptied first, and a null or empty value leaves
	 * it empty. If the insert throws, the delete has already happened and false is returned.
	 */
	public boolean savePassword(String p) {
		try {
			db.delete("PWD", null, null);
			if (p != null && p.length() > 0) {
				ContentValues contentValues = new ContentValues();
				// Stored as Base64 of the value's default-charset bytes; loadPassword decodes it
				// back.
				p = new String(Base64.encode(p.getBytes()));
				contentValues.put("PWD", p);
				db.insert("PWD", "PWD", contentValues);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the decoded value of the first PWD row, or null when none is stored or the read
	 * fails.
	 */
	public String loadPassword() {
		String p = null;
		try {
			if (db != null && db.isOpen()) {
				Cursor c = db.query("PWD", StorageService.TABLE_PWD_FLDS,
						null, null, null, null, null);
				c.moveToFirst();
				if (!c.isAfterLast()) {
					p = c.getString(1);
					if (p != null) {
						p = new String(Base64.decode(p));
					}
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return p;
	}

	private boolean createWhatNewTable() {
		String sql = "CREATE TABLE IF NOT EXISTS " + "WHATNEW("
				+ "VERCODE TEXT, " + "VERACT TEXT, " + "NOUSE1 TEXT, "
				+ "NOUSE2 TEXT, " + "NOUSE3 TEXT);";
		boolean hasError = false;
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			hasError = true;
		}
		return hasError == false;
	}

	/**
	 * Inserts a version and action pair only when existWhatNew does not already find it, so
	 * repeated calls do not add copies. Empty parts are left NULL.
	 */
	public boolean saveWhatNew(String verCode, String verAct) {
		try {
			if (!existWhatNew(verCode, verAct)) {
				ContentValues contentValues = new ContentValues();
				if (!StringUtil.isEmpty(verCode)) {
					contentValues.put("VERCODE", verCode);
				}
				if (!StringUtil.isEmpty(verAct)) {
					contentValues.put("VERACT", verAct);
				}
				db.insert("WHATNEW", null, contentValues);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * String.valueOf turns null arguments into the text "null" before binding.
	 */
	public boolean existWhatNew(String verCode, String verAct) {
		boolean b = false;
		try {
			if (db != null && db.isOpen()) {
				String selection = "VERCODE=? and VERACT=?";
				Cursor c = db.query("WHATNEW",
						StorageService.TABLE_WN_FLDS, selection,
						new String[] { String.valueOf(verCode),
								String.valueOf(verAct) }, null, null, null);
				c.moveToFirst();
				b = !c.isAfterLast();
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Returns true when at least one matching row was removed.
	 */
	public boolean deleteWhatNew(String verCode, String verAct) {
		boolean isSuccess = false;
		try {
			if (db != null && db.isOpen()) {
				String selection = "VERCODE=? and VERACT=?";
				int delCount = db.delete("WHATNEW", selection, new String[] {
						String.valueOf(verCode), String.valueOf(verAct) });
				if (delCount > 0) {
					isSuccess = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return isSuccess;
	}


    // 推送信息
    /**
     * 创建数据表
     */
    private boolean createCloundMsgTable() {
        // Column names come from TABLE_CM_FLDS, so they stay in step with the readers that look
        // columns up by name.
        final String crCloud = "CREATE TABLE IF NOT EXISTS " + "CLOUNDMSG("
                + TABLE_CM_FLDS[0] + " TEXT, "
                + TABLE_CM_FLDS[1] + " TEXT, "
                + TABLE_CM_FLDS[2] + " INTEGER, " // 是否已读
                + TABLE_CM_FLDS[3] + " TEXT, "
                + TABLE_CM_FLDS[4] + " TEXT, " // ADID
                + TABLE_CM_FLDS[5] + " TEXT, "
                + TABLE_CM_FLDS[6] + " TEXT, "
                + TABLE_CM_FLDS[7] + " TEXT"
                + ");";
        boolean ret = false;
        try {
            db.execSQL(crCloud);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * True when a message with this id and adid exists; a null adid returns false without a query.
     */
    public boolean existCloudMsg(String id, String adid) {
        boolean ret = false;
        try {
            if (null != adid) {
                if (db != null && db.isOpen()) {
                    // %s is filled with the column name; the extra adid argument to format is not
                    // placed in the text, and adid is bound through the second ?.
                    String whereClause = String.format("ID=? and %s=?", TABLE_CM_FLDS[4], adid);
                    Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS,
                            whereClause, new String[]{id, adid}, null, null, null);
                    cursor.moveToFirst();
                    ret = !cursor.isAfterLast();
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return ret;
    }

    /**
     * 插入一条推送信息
     */
    public boolean saveCloudMsg(String id, String data, int readed, String adid) {
        // Inserts unconditionally, without checking for an existing id. Returns false for a null
        // adid or a failed call.
        if (null != adid) {
            boolean ret = false;
            try {
                ContentValues initValues = new ContentValues();
                if (!StringUtil.isEmpty(id))
                    initValues.put(TABLE_CM_FLDS[0], id);
                if (!StringUtil.isEmpty(data))
                    initValues.put(TABLE_CM_FLDS[1], data);
                initValues.put(TABLE_CM_FLDS[4], adid);
                initValues.put(TABLE_CM_FLDS[2], readed);
                // LASTTIME is the current time in milliseconds stored as text.
                initValues.put(TABLE_CM_FLDS[3], String.valueOf(System
                        .currentTimeMillis()));
                db.insert("CLOUNDMSG", null, initValues);
                ret = true;
            } catch (Exception ex) {
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * 获取第一条记录id (更新的时候会判断)
     */
    public String getFirstCloudId(String adid) {
        // Returns the ID of the first row for the adid in the table's own order; with no ORDER BY,
        // SQLite does not promise which row that is.
        if (null != adid) {
            String id = null;
            try {
                if (db != null && db.isOpen()) {
                    Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS,
                            TABLE_CM_FLDS[4] + "=?", new String[]{adid}, null, null, null);
                    if (cursor.moveToFirst())
                        id = cursor.getString(cursor
                                .getColumnIndex(TABLE_CM_FLDS[0]));
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }
            return id;
        } else {
            return null;
        }
    }

    /**
     * Parses the DATA JSON of the first row for the adid into an NBSAdInfo. Any missing key or a
     * non-numeric id makes the JSON read throw, and null is returned.
     */
    public NBSAdInfo getFirstCloudMsg(String adid) {
        if (null != adid) {
            NBSAdInfo ret = null;
            try {
                if (db != null && db.isOpen()) {
                    Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS,
                            TABLE_CM_FLDS[4] + "=?", new String[]{adid}, null, null, null);
                    if (cursor.moveToFirst()) {
                        String s = cursor.getString(cursor.getColumnIndex(TABLE_CM_FLDS[1]));
                        JSONObject json = new JSONObject(s);
                        ret = new NBSAdInfo(json.getString("ctx"),
                                json.getString("pt"),
                                json.getString("ccu"),
                                json.getString("ce"),
                                json.getString("cn"),
                                Long.parseLong(json.getString("id")),
                                json.getString("sdtm"),
                                json.getString("edtm"),
                                json.getString("uptm"));
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Returns the number of deleted rows. A null adid cannot be bound as an argument, so the query
     * throws, the error is caught and 0 is returned.
     */
    public int deleteAllCloudMsg(String adid) {
        int ret = 0;
        try {
            if (db != null && db.isOpen()) {
                ret = db.delete("CLOUNDMSG", TABLE_CM_FLDS[4] + "=?", new String[]{adid});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns every message of the adid in table order; NOUSE1 is TABLE_CM_FLDS[4], the same adid
     * column the other methods use. A row whose JSON fails to parse stops the loop and the
     * messages read so far are returned.
     */
    public NBSAdInfoSet getAllCloudMsg(String adid) {
        if (null == adid)
            return null;
        else {
            NBSAdInfoSet ret = new NBSAdInfoSet();
            try {
                if (db != null && db.isOpen()) {
                    // Filters by the column name written out, which must stay equal to
                    // TABLE_CM_FLDS[4].
                    Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS, "NOUSE1=?", new String[]{adid}, null, null, null);
                    cursor.moveToFirst();
                    int count = 0;
                    while (!cursor.isAfterLast()) {
                        String s = cursor.getString(cursor.getColumnIndex(TABLE_CM_FLDS[1]));
                        JSONObject json = new JSONObject(s);
                        ret.add(new NBSAdInfo(json.getString("ctx"),
                                json.getString("pt"),
                                json.getString("ccu"),
                                json.getString("ce"),
                                json.getString("cn"),
                                Long.parseLong(json.getString("id")),
                                json.getString("sdtm"),
                                json.getString("edtm"),
                                json.getString("uptm")));

                        cursor.moveToNext();
                        count++;
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * 插入新数据 （最新id修改）
     */
    public boolean insertCloudMsg(String id, String data, int readed, String adid) {
        // Updates in place only when the adid's first stored id equals id; any other id is added
        // as a new row. Example: first stored id a and incoming a refreshes that row's data and
        // time; incoming b adds a second row.
        if (null != adid) {
            String idEx = getFirstCloudId(adid);
            boolean ret = false;
            // idEx is null when nothing is stored for the adid, which also leads to a plain
            // insert.
            if (idEx != null && idEx.equals(id)) {
                try {
                    ContentValues initValues = new ContentValues();
                    if (!StringUtil.isEmpty(id))
                        initValues.put(TABLE_CM_FLDS[0], id);
                    if (!StringUtil.isEmpty(data))
                        initValues.put(TABLE_CM_FLDS[1], data);
                    if (!StringUtil.isEmpty(adid))
                        initValues.put(TABLE_CM_FLDS[4], adid);
                    initValues.put(TABLE_CM_FLDS[2], readed);
                    initValues.put(TABLE_CM_FLDS[3], String.valueOf(System
                            .currentTimeMillis()));
                    db.update("CLOUNDMSG", initValues, "ID=?",
                            new String[]{String.valueOf(idEx)});
                    ret = true;
                } catch (Exception ex) {
                }
            } else {
                ret = saveCloudMsg(id, data, readed, adid);
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * 更新状态
     */
    public boolean updateCloudMsg(String id, int readed, String adid) {
        // Sets read state and timestamp on rows with this id and adid; returns true even when no
        // row matched.
        if (null != adid) {
            boolean ret = false;
            try {
                ContentValues initValues = new ContentValues();
                if (!StringUtil.isEmpty(id))
                    initValues.put(TABLE_CM_FLDS[0], id);
                if (!StringUtil.isEmpty(adid))
                    initValues.put(TABLE_CM_FLDS[4], adid);
                initValues.put(TABLE_CM_FLDS[2], readed);
                initValues
                        .put(TABLE_CM_FLDS[3], String.valueOf(System.currentTimeMillis()));
                db.update("CLOUNDMSG", initValues, "ID=? and NOUSE1=?", new String[]{String.valueOf(id), adid});
                ret = true;
            } catch (Exception ex) {
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * Defaults to true: a null id, an unknown message or a failure all count as read. Only a
     * stored READED other than 1 reports unread.
     */
    public boolean isCloudMsgReaded(String id) {
        boolean ret = true;
        try {
            if (id != null) {
                if (db != null && db.isOpen()) {
                    Cursor cursor = db.query("CLOUNDMSG", TABLE_CM_FLDS,
                            "ID=?", new String[]{id}, null, null, null);
                    if (cursor.moveToFirst()) {
                        ret = cursor.getInt(cursor.getColumnIndex(TABLE_CM_FLDS[2])) == 1;
                    }
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return ret;
    }

    // NBS4
    /**
     * 创建数据表
     */
    private boolean createNBSTable() {
        // DID and UIC are created but never written by this class; the login fields use the
        // remaining columns.
        final String crCloud = "CREATE TABLE IF NOT EXISTS " + "NBS4("
                + TABLE_NBS_FLDS[0] + " TEXT, " // DID
                + TABLE_NBS_FLDS[1] + " TEXT, " // USERNAME
                + TABLE_NBS_FLDS[2] + " TEXT, " // PWD
                + TABLE_NBS_FLDS[3] + " BLOB, " // UIC
                + TABLE_NBS_FLDS[4] + " TEXT, " // TOKEN
                + TABLE_NBS_FLDS[5] + " INTEGER, " // LOGIN_MODE
                + TABLE_NBS_FLDS[6] + " TEXT, "
                + TABLE_NBS_FLDS[7] + " TEXT, "
                + TABLE_NBS_FLDS[8] + " TEXT);";
        boolean ret = false;
        try {
            db.execSQL(crCloud);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Replaces the single stored login. The user name is first recorded in USERS through
     * saveUserName. Token, name, password and user id are stored as Base64 of their bytes. Returns
     * false only when building or writing the row throws, which includes a null argument.
     */
    public boolean saveNBSLoginInfo(NBSLoginInfo nbsLoginInfo, String recodid) {
        boolean ret = true;
        saveUserName(nbsLoginInfo);
        try {
            ContentValues initValues = new ContentValues();
            if (nbsLoginInfo.token != null)
                initValues.put(TABLE_NBS_FLDS[4],
                        new String(Base64.encode(nbsLoginInfo.token.getBytes())));
            // Login mode is stored as 1 for device login and 0 otherwise; loadNBSLoginInfo
            // compares against 1.
            int loginType = nbsLoginInfo.isDeviceLoginMode ? 1 : 0;
            initValues.put(TABLE_NBS_FLDS[5], loginType);
            if (nbsLoginInfo.userName != null)
                initValues.put(TABLE_NBS_FLDS[1],
                        new String(Base64.encode(nbsLoginInfo.userName.getBytes())));
            if (nbsLoginInfo.password != null)
                initValues.put(TABLE_NBS_FLDS[2],
                        new String(Base64.encode(nbsLoginInfo.password.getBytes())));
            if (nbsLoginInfo.userID != null) {
                initValues.put(TABLE_NBS_FLDS[6],
                        new String(Base64.encode(nbsLoginInfo.userID.getBytes())));
                // NOUSE2 holds user id, underscore and recodid as plain text, e.g. u1_42, and is
                // not Base64 encoded.
                initValues.put(TABLE_NBS_FLDS[7],
                        new String(nbsLoginInfo.userID + "_" + recodid));
            }
            // The old row is removed before the new one is inserted, keeping the table to one row.
            db.delete("NBS4", null, null);
            db.insert("NBS4", TABLE_NBS_FLDS[0], initValues);
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    /**
     * Forgets the stored login; true unless the delete throws.
     */
    public boolean deleteNBSLoginInfo() {
        boolean ret = false;
        try {
            db.delete("NBS4", null, null);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Reads the first login row and decodes its Base64 fields back; null when no login is stored
     * or the read fails.
     */
    public NBSLoginInfo loadNBSLoginInfo() {
        NBSLoginInfo ret = null;
        try {
            if (db != null && db.isOpen()) {
                Cursor cursor = db.query("NBS4", TABLE_NBS_FLDS,
                        null, null, null, null, null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    ret = new NBSLoginInfo();
                    ret.userName = cursor.getString(1);
                    ret.password = cursor.getString(2);
                    ret.token = cursor.getString(4);
                    int loginType = cursor.getInt(5);
                    ret.isDeviceLoginMode = (loginType == 1);
                    ret.userID = cursor.getString(6);
                    // sdkUserId keeps the plain NOUSE2 text, so it is not decoded below.
                    ret.sdkUserId = cursor.getString(7);

                    if (ret.token != null)
                        ret.token = new String(Base64.decode(ret.token));
                    if (ret.userName != null)
                        ret.userName = new String(Base64.decode(ret.userName));
                    if (ret.password != null)
                        ret.password = new String(Base64.decode(ret.password));
                    if (ret.userID != null)
                        ret.userID = new String(Base64.decode(ret.userID));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return ret;
    }

    // USERS
    /**
     * 创建表
     */
    private boolean createNAMESTable() {
        final String crCloud = "CREATE TABLE IF NOT EXISTS " + "USERS("
                + "_ID INTEGER PRIMARY KEY autoincrement, "
                + "NAME TEXT, " // USERNAME
                + "PASWD TEXT, " // PWD
                + "REM_PASWD TEXT);";
        boolean ret = false;
        try {
            db.execSQL(crCloud);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * 保存用户名及用户信息修改时间
     */
    public void saveUserName(NBSLoginInfo nbsLoginInfo) {

        // Upserts by NAME: counts rows with this name and then updates them or inserts one.
        // REM_PASWD receives the user-info modified time when it is set; PASWD is never written.
        if (nbsLoginInfo == null || StringUtil.isEmpty(nbsLoginInfo.userName))
            return;

        final String key = "NAME";
        final String rem_key = "REM_PASWD";
        final String pwdkey = "PASWD";
        final String _id = "_ID";
        final String V = nbsLoginInfo.userName;
        if (db != null && db.isOpen()) {
            String selection = key + "=?";
            // If the count query fails, cnt stays 0 and a new row is inserted.
            int cnt = 0;
            try {
                Cursor cursor = db.query("USERS", new String[]{pwdkey, rem_key},
                        selection, new String[]{V}, null, null, null);
                cnt = cursor.getCount();
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                ContentValues initValues = new ContentValues();
                initValues.put(key, V);
                if (!StringUtil.isEmpty(nbsLoginInfo.getUserInfoMotdifiedTime())) {
                    initValues.put(rem_key, nbsLoginInfo.getUserInfoMotdifiedTime());
                }
                // An existing name is updated rather than duplicated, so loadUserNames lists each
                // name once when this path is used.
                if (cnt > 0)
                    db.update("USERS", initValues, key + "=?",
                            new String[]{V});
                else
                    db.insert("USERS", _id, initValues);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Copies the stored modified time (REM_PASWD, position 1 of the projection) into the info
     * object; true only when a row exists.
     */
    public boolean loadUserInfo(NBSLoginInfo nbsLoginInfo) {
        boolean ret = false;
        if (nbsLoginInfo == null
                || StringUtil.isEmpty(nbsLoginInfo.userName))
            return ret;

        final String key = "NAME";
        final String rem_key = "REM_PASWD";
        final String pwdkey = "PASWD";
        final String V = nbsLoginInfo.userName;
        if (db != null && db.isOpen()) {
            String selection = key + "=?";

            try {
                Cursor cursor = db.query("USERS", new String[]{pwdkey, rem_key},
                        selection, new String[]{V}, null, null, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        nbsLoginInfo.setUserInfoMotdifiedTime(cursor.getString(1));
                        ret = true;
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns all stored names, newest first by _ID, or null when there are none or the read
     * fails; callers get null rather than an empty array.
     */
    public String[] loadUserNames() {
        String[] ret = null;
        try {
            if (db != null && db.isOpen()) {
                String[] columns = new String[]{"_ID", "NAME", "PASWD"};
                Cursor cursor = db.query("USERS", columns,
                        null, null, null, null, "_ID desc"); // 逆序
                int cnt = cursor.getCount();
                if (cnt > 0) {
                    ret = new String[cnt];
                    cursor.moveToFirst();
                    int i = 0;
                    while (!cursor.isAfterLast()) {
                        ret[i] = cursor.getString(1);
                        i++;
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ret = null;
        }
        return ret;
    }

    // USER PROFILE
    /**
     * 创建表
     */
    private boolean createUserProfileTable() {
        // On a fresh install the CREATE makes the eight base columns; ULVR and ULVE come from the
        // ALTER steps below.
        final String CREATE_TABLE_USER_PROFILE = "CREATE TABLE IF NOT EXISTS " + "USER_PROFILE("
                + TABLE_USER_PROFILE_FLDS[0] + " TEXT, " // USER_NAME
                + TABLE_USER_PROFILE_FLDS[1] + " TEXT, " // AVATAR
                + TABLE_USER_PROFILE_FLDS[2] + " TEXT, " // JSON_DATA
                + TABLE_USER_PROFILE_FLDS[3] + " TEXT, "
                + TABLE_USER_PROFILE_FLDS[4] + " TEXT, "
                + TABLE_USER_PROFILE_FLDS[5] + " TEXT, "
                + TABLE_USER_PROFILE_FLDS[6] + " TEXT, "
                + TABLE_USER_PROFILE_FLDS[7] + " TEXT);";
        // upgrade
        try {
            // a new database has no table to alter yet
            db.execSQL(CREATE_TABLE_USER_PROFILE);
            final String alterTableAddColumn1 = "ALTER TABLE " + "USER_PROFILE" + " ADD COLUMN " + "ULVR LONG";
            final String alterTableAddColumn2 = "ALTER TABLE " + "USER_PROFILE" + " ADD COLUMN " + "ULVE TEXT";
            // On later runs ULVR already exists, so the first ALTER throws and the catch ends this
            // block without trying the second.
            db.execSQL(alterTableAddColumn1);
            db.execSQL(alterTableAddColumn2);
        } catch (Exception ex) {
        }

        boolean ret = false;
        try {
            // A second CREATE IF NOT EXISTS is a no-op on an existing table; its outcome decides
            // the return value.
            db.execSQL(CREATE_TABLE_USER_PROFILE);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Upserts the profile by user name; null avatar, json, time and member fields leave stored
     * values unchanged. If the existence query fails the count stays 0 and another row can be
     * inserted.
     */
    public void saveUserProfile(NBSUserInfo userInfo) {
        if (userInfo == null || StringUtil.isEmpty(userInfo.name)) {
            return;
        }
        final String name = userInfo.name;
        if (db != null && db.isOpen()) {
            String selection = TABLE_USER_PROFILE_FLDS[0] + "=?";
            int db_count = 0;
            try {
                Cursor cursor = db.query("USER_PROFILE", TABLE_USER_PROFILE_FLDS, selection,
                        new String[]{name}, null, null, null);
                db_count = cursor.getCount();
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                ContentValues ContentValues = new ContentValues();
                ContentValues.put(TABLE_USER_PROFILE_FLDS[0], name);
                if (userInfo.avatar != null) {
                    ContentValues.put(TABLE_USER_PROFILE_FLDS[1], userInfo.avatar);
                }
                if (userInfo.jsonData != null) {
                    ContentValues.put(TABLE_USER_PROFILE_FLDS[2], userInfo.jsonData);
                }
                if (userInfo.userInfoModifiedTime != null) {
                    ContentValues.put(TABLE_USER_PROFILE_FLDS[3], userInfo.userInfoModifiedTime);
                }
                if (userInfo.memberUnuselessTime != null) {
                    ContentValues.put(TABLE_USER_PROFILE_FLDS[9], userInfo.memberUnuselessTime);
                }
                // vipday is written every time, so a default value overwrites a stored one.
                ContentValues.put(TABLE_USER_PROFILE_FLDS[8], userInfo.vipday);

                // Every row with this name is updated, so duplicates, if any, stay in step.
                if (db_count > 0) {
                    db.update("USER_PROFILE", ContentValues, TABLE_USER_PROFILE_FLDS[0] + "=?", new String[]{name});
                } else
                    db.insert("USER_PROFILE", null, ContentValues);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Fills the object from the stored row by column name, overwriting each field even with NULL;
     * true only when a row exists.
     */
    public boolean loadUserProfile(NBSUserInfo userInfo) {
        boolean ret = false;
        if (userInfo == null || StringUtil.isEmpty(userInfo.name))
            return ret;
        final String name = userInfo.name;
        if (db != null && db.isOpen()) {
            String selection = TABLE_USER_PROFILE_FLDS[0] + "=?";
            try {
                Cursor cursor = db.query("USER_PROFILE", TABLE_USER_PROFILE_FLDS, selection,
                        new String[]{name}, null, null, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // getColumnIndex works because the projection lists the columns by the
                        // same names.
                        userInfo.name = cursor.getString(cursor.getColumnIndex(TABLE_USER_PROFILE_FLDS[0]));
                        userInfo.avatar = cursor.getString(cursor.getColumnIndex(TABLE_USER_PROFILE_FLDS[1]));
                        userInfo.jsonData = cursor.getString(cursor.getColumnIndex(TABLE_USER_PROFILE_FLDS[2]));
                        userInfo.userInfoModifiedTime = cursor.getString(cursor.getColumnIndex(TABLE_USER_PROFILE_FLDS[3]));
                        userInfo.memberUnuselessTime = cursor.getString(cursor.getColumnIndex(TABLE_USER_PROFILE_FLDS[9]));
                        userInfo.vipday = cursor.getInt(cursor.getColumnIndex(TABLE_USER_PROFILE_FLDS[8]));
                        ret = true;
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    // 批注
    private boolean createAnnotationTable() {
        // Columns are built from TABLE_ANNOTATION_FLDS positions, so the CREATE and the readers
        // use the same names.
        final String crSql = "CREATE TABLE IF NOT EXISTS " + "ANNOTATION("
                + "_ID INTEGER PRIMARY KEY autoincrement, "
                + TABLE_ANNOTATION_FLDS[0] + " LONG, "
                + TABLE_ANNOTATION_FLDS[1] + " LONG, "
                + TABLE_ANNOTATION_FLDS[2] + " LONG, "
                + TABLE_ANNOTATION_FLDS[3] + " LONG, "
                + TABLE_ANNOTATION_FLDS[4] + " INTEGER, "
                + TABLE_ANNOTATION_FLDS[5] + " INTEGER, "
                + TABLE_ANNOTATION_FLDS[6] + " TEXT, "
                + TABLE_ANNOTATION_FLDS[7] + " TEXT"
                + ");";

        // The index on URLID serves loadAnnotations and clearAnnotationByUrl, which both match on
        // it.
        final String crIdxSql = "CREATE INDEX IF NOT EXISTS IX_ANNO_URLID ON ANNOTATION("
                + TABLE_ANNOTATION_FLDS[1]
                + ");";

        boolean ret = false;
        try {
            db.execSQL(crSql);
            db.execSQL(crIdxSql);
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Deletes all annotations of a book; false only for a non-positive id or a closed database.
     */
    public boolean clearAnnotationByBook(long bookID) {
        if (bookID <= 0 || !db.isOpen())
            return false;
        final String wh = "BOOKID=" + bookID;
        db.delete("ANNOTATION", wh, null);
        return true;
    }

    /**
     * Deletes the annotations of one URLS row; false only for a non-positive id or a closed
     * database.
     */
    public boolean clearAnnotationByUrl(long fileID) {
        if (fileID <= 0 || !db.isOpen())
            return false;
        final String wh = "URLID=" + fileID;
        db.delete("ANNOTATION", wh, null);
        return true;
    }

    /**
     * null for a bad id or closed database; loadAnnotations turns that into an empty set.
     */
    private Annotations findAnnotationByBook(long bookId) {
        return bookId <= 0 || !db.isOpen() ? null : findAnnotationImpl("BOOKID=" + bookId);
    }

    private Annotations findAnnotationByUrl(long fileID) {
        return fileID <= 0 || !db.isOpen() ? null : findAnnotationImpl("URLID=" + fileID);
    }

    /**
     * Returns a new set even when nothing matches; null only when the database is closed, the
     * clause is null or the read fails. Only range, color (BKC) and text are restored; TC and
     * CREATEDATE are not read.
     */
    private Annotations findAnnotationImpl(String wh) {
        Annotations ret = null;
        try {
            if (db.isOpen() && wh != null) {
                ret = new Annotations();
                Cursor cursor = db.query("ANNOTATION", TABLE_ANNOTATION_FLDS,
                        wh, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Annotation d = new Annotation();
                    d.range.begin = cursor.getLong(2);
                    d.range.end = cursor.getLong(3);
                    d.color = cursor.getInt(4);
                    d.desc = cursor.getString(6);
                    ret.add(d);

                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
        return ret;
    }

    /**
     * Appends one row per annotation, reusing one ContentValues cleared each time. It does not
     * remove older rows, so callers clear first, as saveAnnotations does. TC and CREATEDATE are
     * not written.
     */
    public boolean insertAnnotation(long bookID, long fileID, Annotations bks) {
        if (bookID <= 0 || fileID <= 0 || !db.isOpen())
            return false;
        if (bks != null) {
            ContentValues initValues = new ContentValues();
            for (Annotation d : bks) {
                initValues.clear();
                initValues.put(TABLE_ANNOTATION_FLDS[0], bookID);
                initValues.put(TABLE_ANNOTATION_FLDS[1], fileID);
                initValues.put(TABLE_ANNOTATION_FLDS[2], d.range.begin);
                initValues.put(TABLE_ANNOTATION_FLDS[3], d.range.end);
                initValues.put(TABLE_ANNOTATION_FLDS[4], d.color);
                // A null description is stored as '' so CONTENT is never NULL.
                initValues.put(TABLE_ANNOTATION_FLDS[6], d.desc == null ? "" : d.desc);
                db.insert("ANNOTATION", "_ID", initValues);
            }
        }
        return true;
    }


    /**
     * 创建读书笔记表
     */
    private boolean createBookmarkTable() {
        // Creates only the base columns; CHAPTERINDEX, CHPATERNAME and NETBOOKID are added by
        // updateDatabase. The BOOKID index serves the per-book queries and deletes.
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

    /**
     * Matches the NETBOOKID column, which insertBookmarks fills with the same id as BOOKID.
     */
    public boolean clearBookmarksByNetBook(long netBookId) {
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
        // Non-positive ids and a closed database return false without deleting.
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
        // The rows are appended, not replaced, so callers clear first when replacing a list.
        // Expects each bookmark's content to be non-null.
        if (!(id > 0) || !db.isOpen())
            return false;
        if (bookmarks != null) {
            ContentValues cv = new ContentValues();

            for (BookmarkWithContent bookmark : bookmarks) {
                cv.clear();
                cv.put("BOOKID", id);
                // The same id goes into BOOKID and NETBOOKID, so the rows are found both by book
                // and by net book id.
                cv.put("NETBOOKID", id);
                cv.put("URLID", bookmark.urlId);
                cv.put("POSITION", bookmark.txtPos);
                cv.put("TIME", bookmark.mTime);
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
        // Counts rows by BOOKID; insertBookmarks stores the same id in BOOKID and NETBOOKID, so
        // either kind of id finds them.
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
        // A bad id or closed database leaves the clause null, and findBookmarksImpl then returns
        // null without querying. Results are newest first by TIME.
        String where = null;
        if (netbookId > 0 && db.isOpen()) {
            where = "NETBOOKID" + "=" + netbookId;
            where += (" order by " + "TIME" + " desc");
        }
        return findBookmarksImpl(where);
    }

    /*
     * 查看指定书笔记
     */
    private List<BookmarkWithContent> findBookmarksByUrl(long id) {
        // The id is matched against BOOKID; loadFileBookmarks passes the location's bookId. Newest
        // first by TIME.
        String where = null;
        if (id > 0 && db.isOpen()) {
            where = "BOOKID" + "=" + id;
            where += (" order by " + "TIME" + " desc");
        }
        return findBookmarksImpl(where);
    }

    /**
     * Returns an empty list when nothing matches and null when the clause is null; BOOKID at
     * position 0 is selected but not copied.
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


    /**
     * Checks sqlite_master first and skips the CREATE when HISTORY exists; returns true in that
     * case too.
     */
    private boolean createHistoryTable() {
        boolean sucess = true;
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
        // With several history rows for one book, the first in table order wins.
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
        // Takes the first BOOKS row in table order (a null where clause) and follows its lastUrlId
        // into URLS; null when either is missing. Requires db to be non-null.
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
        // Returns file unchanged when it is already a stored location. When file is a stored book
        // path instead, it returns the URLS path named by the book's first history row. Any other
        // miss also returns file as given.
        Book book = null;
        if (db.isOpen() && file != null) {
            // 查看文件路径是否存在
            BookUrl bkUrl = findBookUrlByFullPath(file);
            if (bkUrl == null) {
                book = findBookByPath(file);
                if (book != null && book.isValid()) {
                    // findUrlIdByBookId returns -1 when the book has no history row, which skips
                    // the lookup below.
                    long urlId = this.findUrlIdByBookId(book.id);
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
        // Returns the stored position of an exact URLS path, or null.
        if (db.isOpen() && url != null) {
            BookUrl bkUrl = findBookUrlByFullPath(url);
            if (bkUrl != null)
                return bkUrl.lastReadBmc;
        }
        return null;
    }

    @Override
    public List<BookmarkWithContent> loadFileBookmarks(String url, boolean isTxt) {
        // For txt files the list comes from the CHAPTERS blob of the URLS row; for others from
        // BOOKMARK2 by the location's book id. Always returns a list, empty on any miss.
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

    /**
     * Only works for a location already stored in URLS; otherwise false. txt files keep the list
     * as one serialized blob in CHAPTERS, other files as BOOKMARK2 rows that replace the old ones.
     */
    @Override
    public boolean saveFileBookmarks(String url, boolean isTxt, List<BookmarkWithContent> bookmarks) {
        BookUrl bkUrl = findBookUrlByFullPath(url);
        boolean updatedSucess = false;
        if (bkUrl != null && bkUrl.isValid() && bookmarks != null) {
            for (Iterator<BookmarkWithContent> i = bookmarks.iterator(); i.hasNext(); ) {
                // Every bookmark is stamped with this URLS id before either kind of write, so the
                // stored urlId always names this location.
                i.next().urlId = bkUrl.id;
            }
            if (isTxt) {
                byte[] bytes = BookmarkWithContent.write(bookmarks);
                updatedSucess = updateChapters(bkUrl.id, bytes);
            } else {
                // Deletes by URLID; the urlId set above goes into URLID on insert, so the delete
                // and the insert refer to the same rows.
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
        // Turns the null that findBookmarksByNetBookID returns for a bad id into an empty list.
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
        // Replaces rather than appends: the net book's old rows are removed first.
        this.clearBookmarksByNetBook(netBookId);
        return insertBookmarks(netBookId, bmcs);
    }

    /**
     * Appends one bookmark without removing older ones.
     */
    public boolean saveOnlineBookMark(long netBookId, BookmarkWithContent bmc) {
        List<BookmarkWithContent> bmcs = new ArrayList<BookmarkWithContent>();
        bmcs.add(bmc);
        return insertBookmarks(netBookId, bmcs);
    }

    @Override
    public Annotations loadAnnotations(String url) {
        // Always returns a set, empty when the location is not stored.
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
        // Replaces the location's annotations; false when the location is not stored or
        // annotations is null.
        BookUrl bkUrl = findBookUrlByFullPath(url);
        boolean updatedSucess = false;
        if (bkUrl != null && bkUrl.isValid() && annotations != null) {
            this.clearAnnotationByUrl(bkUrl.id);
            updatedSucess = insertAnnotation(bkUrl.bookId, bkUrl.id, annotations);
        }

        return updatedSucess;
    }

    @Override
    public ReadHistory loadReadHistory() {
        // Lists each HISTORY row's URLS entry in table order; rows whose URLS entry is gone are
        // skipped. Never returns null.
        ReadHistory rh = new ReadHistory();
        BookUrl bkUrl;
        if (rh != null) {
            try {
                if (db != null) {
                    if (db.isOpen()) {
                        Cursor cursor = db.query("HISTORY", TABLE_HISTORY_FLDS,
                                null, null, null, null, null);

                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            long urlId = cursor.getLong(1);
                            bkUrl = null;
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
        // Builds URLID IN (...) from the url ids; ids 4 and 9 give URLID IN (4,9). Only HISTORY
        // rows go; the URLS and BOOKS rows stay until deleteUnuseBookInfosInDb removes them.
        boolean result = false;
        if (urls != null && urls.size() >= 1) {
            try {
                if (db.isOpen()) {
                    StringBuffer sb = new StringBuffer();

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
        // Wraps one url in a list; a null url throws inside deleteReadHistory's try and yields
        // false.
        List<BookUrl> urls = new ArrayList<BookUrl>();
        urls.add(url);
        return deleteReadHistory(urls);
    }


    /**
     * 保存阅读历史
     */
    @Override
    public boolean saveReadHistory(ReadHistory rh) {
        // Writes only entries not yet stored: each gets a URLS row (reusing one with the same
        // path), a BOOKS row whose lastUrlId points at it, and a new HISTORY row. Already stored
        // entries are skipped, so their progress is not updated here. Returns true once the loop
        // ends, even when some urls did not parse.
        BookUrl bkUrl;
        boolean result = false;
        try {
            if (rh != null && db.isOpen()) {
                ContentValues cv;
                cv = new ContentValues();

                //值无效表示尚未存储，需要保存并插入一条历史记录
                for (Iterator<BookUrl> i = rh.records.iterator(); i.hasNext(); ) {
                    bkUrl = i.next();
                    // isValid marks entries that already have a URLS id; they are left as they
                    // are.
                    if (!bkUrl.isValid() && bkUrl.url != null) {
                        //读取文件路径
                        KJFileUrl fileUrl = KJFileUrl.parse(bkUrl.url);
                        if (fileUrl != null && fileUrl.filePath != null) {
                            Book book;
                            //如果URL已经存在，则对应ID与书ID
                            BookUrl tBkUrl = findBookUrlByFullPath(bkUrl.url);
                            // Reusing the stored row's ids turns the save below into an update,
                            // which avoids a failed insert on the unique FULLPATH.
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
                            // The book's lastUrlId always moves to this location, so
                            // loadLastReadFile follows it.
                            book.lastUrlId = bkUrl.id;
                            this.saveOrUpdateBook(book);
                            if (bkUrl.bookId <= 0) {
                                bkUrl.bookId = book.id;
                                this.saveOrUpdateBookUrl(bkUrl);
                            }

                            cv.clear();
                            cv.put("URLID", bkUrl.id);
                            cv.put("BOOKID", bkUrl.bookId);
                            // The HISTORY row is written last, once both ids are known.
                            db.insert("HISTORY", "_ID", cv);
                        }
                    }
                }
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
        // Same url and book steps as saveReadHistory for one entry, but no HISTORY row is added,
        // so the location does not appear in loadReadHistory. Expects a non-null bkUrl.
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
        // Keeps one package: every row is deleted before the insert, and true means the insert
        // returned a row id. Null data returns false without deleting.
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
        // Unzips the stored bytes with their stored version, passing bXor through; null when no
        // row, no data or any failure.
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
        // -1 when nothing is stored; the loop breaks after the first row, so at most one row is
        // read.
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

    /**
     * Deletes a stored task by id; a task not yet stored returns false. Not wrapped in try, so a
     * database failure reaches the caller.
     */
    public boolean removeTask(DownloadTask dt) {
        boolean b;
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
     * Deletes every task whose RES_STATUS equals status; clearDB calls it with 8.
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

    /**
     * Appends all stored tasks to the given list, which must be non-null.
     */
    public boolean loadAllTask(List<DownloadTask> tasks) {
        return find(null, tasks);
    }

    /**
     * Saves the tasks in list order; each new task receives its row id as it is inserted.
     */
    public void saveAllTask(List<DownloadTask> tasks) {
        if (tasks != null) {
            for (DownloadTask t : tasks) {
                saveOrUpdate(t);
            }
        }
    }

    /**
     * Appends every task matching sql (all tasks for null); returns true even when the database is
     * closed and nothing is loaded.
     */
    protected boolean find(String sql, List<DownloadTask> tasks) {
        boolean b = true;
        if (db != null && db.isOpen()) {
            Cursor cursor = db.query("DOWNLOAD_TASKS32", TABLE_TASKS_FLDS,
                    sql, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DownloadTask task = new DownloadTask(
                        cursor.getString(1),
                        cursor.getString(3),
                        cursor.getString(2)
                );

                // Lengths and the id pass through getInt, so they must fit in 32 bits to load
                // intact.
                task.resLength = cursor.getInt(4);
                task.downloadLength = cursor.getInt(5);
                task.status = cursor.getInt(6);
                task.errCode = cursor.getInt(7);
                task.etag = cursor.getString(8);
                task.id = cursor.getInt(0);

                // Tag and connection data are optional: a missing or unknown cls_name leaves the
                // tag null, and any parse failure keeps the task with what was read so far.
                try {
                    String strTag = cursor.getString(10);
                    JSONObject jo = new JSONObject(strTag);
                    String clazzName = jo.getString("cls_name");
                    // cls_name picks the tag type; names other than these two leave the tag unset.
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

    /**
     * Writes one task and keeps the new row id in task.id on insert. A tag of any other type
     * stores no RES_TAG, and find later loads that task with a null tag. RES_LAST_MODIFY is not
     * written.
     */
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

                try {
                    // Only these two tag types are serialized; their toJSON output must carry the
                    // cls_name that find checks.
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

                // isAddNew decides between insert and update for this task.
                if (task.isAddNew()) {
                    // insert
                    task.id = db.insert("DOWNLOAD_TASKS32",
                            "_ID", cv);
                    // A failed insert returns -1, which is stored here as 0.
                    if (task.id < 0) {
                        task.id = 0;
                    }
                } else {
                    // update
                    db.update("DOWNLOAD_TASKS32", cv,
                            "_ID" + "=" + Long.toString(task.id),
                            null);
                }
                _ret = true;
            } catch (Exception e) {
            }
        }

        return _ret;
    }


	/**
	 * Checks the kingSDK preference XML on disk; changes never committed do not count.
	 */
	public boolean settingExist() {
		return FileSystem.fileIsExist(getPrefPath(context));
	}

	/**
	 * Skips the CREATE when THEME exists. Its column order differs from TABLE_THEME_FLDS, which is
	 * harmless because reads go through that projection.
	 */
	private boolean createThemeTable() {
		boolean isOk = true;
		String sql;
		final String kTableName = "THEME";
		if (tableIsExist(kTableName) == false) {
			try {
				sql = "CREATE TABLE IF NOT EXISTS " + kTableName + "(" + "_ID INTEGER PRIMARY KEY autoincrement, "
						+ "NAME  TEXT, "
						// background section
						+ "BKGTYPE INTEGER, " + "BKGCOLOR INTEGER, " + "BKGIMG  TEXT, " + "BKGFILLMODE INTEGER, "
						// font section
						+ "FONTCOLOR INTEGER, " + "FONTSIZE INTEGER, " + "FONTNAME  TEXT, " + "COLGAP INTEGER, "
						+ "ROWGAP INTEGER, " + "ISBOLD INTEGER, " + "FONTSHADOW INTEGER, " + "QUALITY INTEGER, "
						// infoarea font size
						+ "INFOFONTSIZE INTEGER, "
						// margin section
						+ "PADDINGLEFT INTEGER, " + "PADDINGTOP INTEGER, " + "PADDINGRIGHT INTEGER, "
						+ "PADDINGBOTTOM INTEGER, "
						// selection theme
						+ "SELTXTCOLOR INTEGER, " + "SELBKGCOLOR INTEGER, "
						// hyperlink theme
						+ "TXTLINKCOLOR INTEGER, " + "IMGLINKCOLOR INTEGER, " + "CLKLINKCOLOR INTEGER, "
						+ "LINKUNDERLINE INTEGER, "
						// annotation colors
						+ "ANNOTXTCOLOR INTEGER, " + "ANNOBKGCOLOR INTEGER" + ");";
				db.execSQL(sql);
			} catch (Exception e) {
				isOk = false;
			} catch (Error ee) {
				isOk = false;
			}
		}
		return isOk;
	}

	/**
	 * Reads every theme in table order by projection position; an empty list when the database is
	 * closed or the read fails. NAME, INFOFONTSIZE and ANNOTXTCOLOR are selected but not copied.
	 */
	@Override
	public List<Theme> loadAllUserThemes() {
		Theme item;
		List<Theme> items = new LinkedList<>();
		try {
			if (db == null || db.isOpen() == false)
				return items;
			final Cursor cur = db.query("THEME", TABLE_THEME_FLDS, null, null, null, null, null);
			cur.moveToFirst();
			while (cur.isAfterLast() == false) {
				item = new Theme();
				item.id = cur.getLong(0);
				item.bkg.useImage = (cur.getInt(2) == 1);
				item.bkg.bkColor = cur.getInt(3);
				item.bkg.imgName = cur.getString(4);
				item.bkg.bkcFillMode = cur.getInt(5);
				item.font.color = cur.getInt(6);
				item.font.size = cur.getInt(7);
				item.font.name = cur.getString(8);
				item.font.colGap = cur.getInt(9);
				item.font.rowGap = cur.getInt(10);
				item.font.isBold = (cur.getInt(11) == 1);
				item.font.withShadow = (cur.getInt(12) == 1);
				item.font.renderQuality = cur.getInt(13);

				item.padding.left = cur.getInt(15);
				item.padding.top = cur.getInt(16);
				item.padding.right = cur.getInt(17);
				item.padding.bottom = cur.getInt(18);

				item.selTheme.txtColor = cur.getInt(19);
				item.selTheme.bkgColor = cur.getInt(20);

				item.linkTheme.txtLinkColor = cur.getInt(21);
				item.linkTheme.imgLinkColor = cur.getInt(22);
				item.linkTheme.clickedLinkColor = cur.getInt(23);
				item.linkTheme.showUnderline = (cur.getInt(24) == 1);

				item.selTheme.annoBkgColor = cur.getInt(26);

				items.add(item);
				cur.moveToNext();
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return items;
	}

	@Override
	public void saveUserTheme(Theme theme) {
		// Inserts when no row has the theme's id and keeps the new id, otherwise updates that row;
		// a failed insert leaves theme.id at -1.
		if (theme == null || db == null || db.isOpen() == false)
			return;
		try {
			// The id is compared as quoted text; SQLite converts it when compared with the integer
			// key, so '5' finds row 5.
			String whereArgs = "_ID='" + theme.id + "'";
			Cursor cur = db.query("THEME", TABLE_THEME_FLDS, whereArgs, null, null, null, null);
			cur.moveToFirst();
			boolean isEmpty = cur.isAfterLast();
			cur.close();
			// Scale 1 keeps sizes unchanged, so the stored font size and gaps equal the theme's.
			ContentValues values = saveThemeToContentValues(theme, 1.f);
			if (values != null) {
				if (isEmpty)
					theme.id = db.insert("THEME", "_ID", values);
				else
					db.update("THEME", values, whereArgs, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes one theme by id; false for a non-positive id or a closed database.
	 */
	@Override
	public boolean clearUserTheme(long id) {
		if (id <= 0 || db.isOpen() == false)
			return false;
		db.delete("THEME", "_ID=" + id, null);
		return true;
	}

	/**
	 * Deletes every user theme.
	 */
	@Override
	public void resetUserTheme() {
		if (db == null || db.isOpen() == false)
			return;
		try {
			db.delete("THEME", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a theme to THEME columns. Font size and gaps are scaled and rounded half up, e.g. row
	 * gap 5 at scale 1.2 gives (int) 6.5 = 6, and size 18 at 1.5 gives 27. NAME and ANNOTXTCOLOR
	 * are not written; null when a field access throws.
	 */
	private ContentValues saveThemeToContentValues(Theme theme, float scale) {
		if (theme == null || theme == null)
			return null;
		ContentValues values = null;
		try {
			values = new ContentValues();
			// background configuration section
			values.put("BKGTYPE", theme.bkg.useImage ? 1 : 0);
			values.put("BKGCOLOR", theme.bkg.bkColor);
			values.put("BKGIMG", theme.bkg.imgName);
			values.put("BKGFILLMODE", theme.bkg.bkcFillMode);
			// font configuration section
			values.put("FONTCOLOR", theme.font.color);
			// Adding 0.5 before the int cast rounds to the nearest whole number for positive
			// values.
			values.put("FONTSIZE", (int) (theme.font.size * scale + 0.5f));
			values.put("FONTNAME", theme.font.name);
			values.put("COLGAP", (int) (theme.font.colGap * scale + 0.5f));
			values.put("ROWGAP", (int) (theme.font.rowGap * scale + 0.5f));
			values.put("ISBOLD", theme.font.isBold ? 1 : 0);
			values.put("FONTSHADOW", theme.font.withShadow ? 1 : 0);
			values.put("QUALITY", theme.font.renderQuality);
			// infoarea font size
			values.put("INFOFONTSIZE", (int) (15.0f * scale + 0.5f));

			// margin configuration section
			values.put("PADDINGLEFT", theme.padding.left);
			values.put("PADDINGTOP", theme.padding.top);
			values.put("PADDINGRIGHT", theme.padding.right);
			values.put("PADDINGBOTTOM", theme.padding.bottom);

			// selection configuration section
			values.put("SELTXTCOLOR", theme.selTheme.txtColor);
			values.put("SELBKGCOLOR", theme.selTheme.bkgColor);

			// hyperlink configuration section
			values.put("TXTLINKCOLOR", theme.linkTheme.txtLinkColor);
			values.put("IMGLINKCOLOR", theme.linkTheme.imgLinkColor);
			values.put("CLKLINKCOLOR", theme.linkTheme.clickedLinkColor);
			values.put("LINKUNDERLINE", theme.linkTheme.showUnderline ? 1 : 0);

			// annotation config
			values.put("ANNOBKGCOLOR", theme.selTheme.annoBkgColor);
		} catch (Exception e) {
			values = null;
		} catch (Error e) {
			values = null;
		}
		return values;
	}


	@Override
	public boolean reloadSetting(ViewerSetting vs) {
		// The preferences are re-fetched only when they were already open. With sp still null,
		// loadSetting returns false. MODE_MULTI_PROCESS re-reads the file if it was replaced (restore).
		if (sp != null) {
			sp = null;
			sp = context.getSharedPreferences("kingSDK", Context.MODE_MULTI_PROCESS);
		}
		return loadSetting(vs);
	}

	/**
	 * Loads every group in a fixed order; the day and night loaders take their screen light
	 * defaults from globSetting, so the global group must load first.
	 */
	@Override
	public boolean loadSetting(ViewerSetting vs) {
		if (sp == null)
			return false;
		loadGlobSetting(vs);
		loadTextSetting(vs);
		loadDayTimeModeSetting(vs);
		loadNeightModeSetting(vs);
		loadPicSetting(vs);
		loadHtmlSetting(vs);
		loadNetSetting(vs);
		return true;
	}

	/**
	 * Collects every group in one editor and commits once, so the file never holds a half-saved
	 * set.
	 */
	@Override
	public boolean saveSetting(ViewerSetting vs) {
		if (sp == null)
			return false;
		spe = sp.edit();
		saveGlobSetting(vs);
		saveTextSetting(vs);
		saveDayTimeModeTextSetting(vs);
		saveNeightModeTextSetting(vs);
		savePicSetting(vs);
		saveHtmlSetting(vs);
		saveNetSetting(vs);
		// The commit result is ignored, so true is returned even when the write to disk failed.
		spe.commit();
		spe = null;
		return true;
	}

	/**
	 * Saves only the network setting, if the settings file already exists.
	 * 
	 * @param vs		viewersetting
	 * @return 			whether the commit succeeded.
	 */
	public boolean saveOnlyNetSetting(ViewerSetting vs) {
		if (instance() == null || instance().settingExist() == false || sp == null)
			return false;
		spe = sp.edit();
		saveNetSetting(vs);
		boolean ret = spe.commit();
		spe = null;
		return ret;
	}

	/**
	 * Runs only while spe is open. Keys written through putInt or putBoolean are stored as strings
	 * and must be read with getInt or getBoolean; keys written with spe.putInt must be read with
	 * sp.getInt. Mixing the two for one key makes the read throw ClassCastException.
	 */
	private void saveGlobSetting(ViewerSetting vs) {
		GlobSetting gs = vs.globSetting;
		putInt("sys_set_common_screen_mode", gs.screenMode);
		putInt("sys_set_common_keep_screen_on", gs.screenCanSuspend);
		putInt("sys_set_common_screen_light1", gs.screenLight);
		putInt("sys_set_common_auto_save_secs", gs.autoSaveSeconds);
		// The key show_last_read holds startupShowBookShelf; loadGlobSetting reads the same pair.
		spe.putBoolean("sys_set_common_show_last_read", gs.startupShowBookShelf);
		spe.putBoolean("sys_set_show_sys_caption", gs.showSysCaptionBar);
		spe.putBoolean("sys_set_show_quit_dlg1", gs.showQuitConfirmDlg);
		spe.putString("sys_txt_def_tool", gs.txtDefaultToolName);
		spe.putString("sys_pic_def_tool", gs.picDefaultToolName);
		putInt("sys_set_screen_reading_mode", gs.readingFontMode);

		WorkArea workArea = vs.workArea;
		spe.putInt("sys_set_workarea_margin_top_v2", workArea.pageVGap0);
		spe.putInt("sys_set_workarea_margin_bottom_v2", workArea.pageVGap1);
		spe.putInt("sys_set_workarea_margin_left_v2", workArea.pageHGap0);
		spe.putInt("sys_set_workarea_margin_right_v2", workArea.pageHGap1);

		MultimediaSetting ms = vs.mediaSetting;
		spe.putBoolean("sys_set_enable_sound_fx", ms.enableSoundFX);
		putInt("sys_set_txt_page_fx_type", ms.aniFXTxtNextPage.fxType);
		putInt("sys_set_pic_page_fx_type", ms.aniFXPicNextPage.fxType);
		putInt("sys_set_file_change_fx_type", ms.aniFXFileChanged.fxType);
		putInt("sys_set_navigate_fx_type", ms.aniFXNavigateFront.fxType);
		// Only the text page-turn duration is saved; loadGlobSetting passes it to setDuration as
		// the single duration.
		putInt("sys_set_fx_duration", ms.aniFXTxtNextPage.fxDuration);

		InfoArea ia = vs.infoArea;
		// infoFontSize is saved here but loadGlobSetting does not read it back.
		spe.putInt("sys_set_infoarea_font_size", ia.infoFontSize);
		spe.putBoolean("sys_set_infoarea_show_bettery_icon", ia.showBatteryIcon);

		Toolbar tb = vs.toolbar;
		// Exactly five slots per viewer, so each array must hold at least five entries or an index
		// error is thrown.
		putInt("sys_set_txt_tb_1", tb.txtCmds[0]);
		putInt("sys_set_txt_tb_2", tb.txtCmds[1]);
		putInt("sys_set_txt_tb_3", tb.txtCmds[2]);
		putInt("sys_set_txt_tb_4", tb.txtCmds[3]);
		putInt("sys_set_txt_tb_5", tb.txtCmds[4]);

		putInt("sys_set_pic_tb_1", tb.picCmds[0]);
		putInt("sys_set_pic_tb_2", tb.picCmds[1]);
		putInt("sys_set_pic_tb_3", tb.picCmds[2]);
		putInt("sys_set_pic_tb_4", tb.picCmds[3]);
		putInt("sys_set_pic_tb_5", tb.picCmds[4]);

		putInt("sys_set_html_tb_1", tb.htmlCmds[0]);
		putInt("sys_set_html_tb_2", tb.htmlCmds[1]);
		putInt("sys_set_html_tb_3", tb.htmlCmds[2]);
		putInt("sys_set_html_tb_4", tb.htmlCmds[3]);
		putInt("sys_set_html_tb_5", tb.htmlCmds[4]);

		PluginSetting ps = vs.pluginSetting;
		spe.putBoolean("sys_set_plugin_pdf", ps.pdfIsEnable);
		spe.putBoolean("sys_set_plugin_comic", ps.comicIsEnable);
		spe.putBoolean("sys_set_plugin_mx", ps.mxIsEnable);
		spe.putBoolean("sys_set_plugin_voice", ps.voiceIsEnable);
	}

	/**
	 * Saves the text viewer options and the active text theme. The charset saved is the static
	 * TextEncoding default rather than a field of vs, and the theme selection id is the static
	 * ThemePage.CUR_SEL_ID.
	 */
	private void saveTextSetting(ViewerSetting vs) {
		ScrollMode sm = vs.txtSetting.settingScrollMode;
		putInt("txt_set_scroll_mode", sm.scrollMode);
		spe.putInt("txt_set_scroll_timing", sm.waitTime);
		spe.putInt("txt_set_scroll_speed", sm.scrollPixels);

		TextNormalSetting tns = vs.txtSetting;
		spe.putBoolean("txt_set_common_show_summary", tns.showInfoInFullScreen);
		spe.putBoolean("txt_set_common_search_from_begin", tns.isSearchFromBegin);
		spe.putBoolean("txt_set_common_auto_next_file", tns.autoNextFile);
		spe.putBoolean("txt_set_common_keep_last_line", tns.saveLastLine);

		spe.putString("txt_set_common_def_charset_name", TextEncoding.DefaultAnsiCharsetName);
		// vmMinHeapSize is cast to int and stored as a string; loadTextSetting reads it back with
		// 0 as default.
		putInt("sys_set_common_reading_cache", (int) vs.globSetting.vmMinHeapSize);

		TextTypeset transform = vs.txtTypeset;
		spe.putBoolean("txt_set_typeset_indent", transform.isFirstLineIndent);
		putInt("txt_set_typeset_zip_blank", transform.zipBlankCount);
		spe.putBoolean("txt_set_typeset_work_break", transform.isWordBreak);
		spe.putBoolean("txt_set_typeset_combine_break_line", transform.isSmartEnter);
		spe.putBoolean("txt_set_typeset_vertical_mode", transform.isVertical);
		putInt("txt_set_typeset_chinese_covert_mode", transform.chineseCovertMode);

		TextGestureSetting gs = vs.txtGesture;
		putBoolean("txt_set_gesture_l2r_v2", gs.gtl2rIsTurnPage);
		putBoolean("txt_set_gesture_t2b", gs.gtt2bIsAniScroll);
		putBoolean("txt_set_gesture_show_menu", gs.gtShowMenu);
		putInt("txt_set_gesture_clk", gs.gtclkMode);
		putInt("txt_set_gesture_clk_interval", gs.gtClickInterval);
		putBoolean("txt_set_gesture_lt2lb", gs.gtlt2lbIsAdjustBrightness);
		putBoolean("txt_set_gesture_rt2rb", gs.gtrt2tbIsDynaimcZoom);
		spe.putBoolean("txt_set_gesture_mulpt_zoom", gs.gtMultiPtsZoom);

		TextBackground bkg = vs.txtTheme.bkg;
		spe.putInt("txt_set_theme_bkg_color_v2", bkg.bkColor);
		putInt("txt_set_theme_bkg_color_fill_mode_v2", bkg.bkcFillMode);
		spe.putBoolean("txt_set_theme_bkg_use_img_v2", bkg.useImage);
		// With no image in use the value is null, which the editor treats as removing the key, so
		// a later load keeps the current image name.
		spe.putString("txt_set_theme_bkg_img_v2", bkg.useImage ? bkg.imgName : null);
		
		TextFont font = vs.txtTheme.font;
		spe.putBoolean("txt_set_theme_font_bold", font.isBold);
		spe.putBoolean("txt_set_theme_font_anti_flicker", font.isAntiFlicker);
		spe.putBoolean("txt_set_theme_font_shadow", font.withShadow);
		spe.putString("txt_set_theme_font_name", font.name);
		putInt("txt_set_theme_font_render_quality", font.renderQuality);
		spe.putInt("txt_set_theme_font_size_v2", font.size);
		spe.putInt("txt_set_theme_font_row_gap", font.rowGap);
		spe.putInt("txt_set_theme_font_color_v2", font.color);
		
		HyperLinkTheme ht = vs.txtTheme.linkTheme;
		spe.putInt("txt_set_theme_link_tc", ht.txtLinkColor);
		spe.putInt("txt_set_theme_link_ic", ht.imgLinkColor);
		spe.putInt("txt_set_theme_link_cc", ht.clickedLinkColor);

		SelectionTheme st = vs.txtTheme.selTheme;
		spe.putInt("txt_set_theme_sel_bkc", st.bkgColor);
		spe.putInt("txt_set_theme_sel_tc", st.txtColor);
		spe.putInt("txt_set_theme_anno_bkc", st.annoBkgColor);

		// Saves a static value, so it reflects whatever the theme page last selected.
		spe.putLong("txt_set_theme_cur_sel", ThemePage.CUR_SEL_ID);

		spe.putInt("txt_set_kb_vol_up", vs.txtKeyboard.keyVolUp);
		spe.putInt("txt_set_kb_vol_down", vs.txtKeyboard.keyVolDown);
	}

	/**
	 * Same fields as the active text theme under a daytime_ prefix, plus the day screen light.
	 */
	private void saveDayTimeModeTextSetting(ViewerSetting vs) {
		TextBackground bkg = vs.txtDayTimeTheme.bkg;

		spe.putInt("daytime_txt_set_theme_bkg_color_v2", bkg.bkColor);
		putInt("daytime_txt_set_theme_bkg_color_fill_mode_v2", bkg.bkcFillMode);
		spe.putBoolean("daytime_txt_set_theme_bkg_use_img_v2", bkg.useImage);
		spe.putString("daytime_txt_set_theme_bkg_img_v2", bkg.useImage ? bkg.imgName : null);
		TextFont font = vs.txtDayTimeTheme.font;
		spe.putBoolean("daytime_txt_set_theme_font_bold", font.isBold);
		spe.putBoolean("daytime_txt_set_theme_font_anti_flicker", font.isAntiFlicker);
		spe.putBoolean("daytime_txt_set_theme_font_shadow", font.withShadow);
		spe.putString("daytime_txt_set_theme_font_name", font.name);
		putInt("daytime_txt_set_theme_font_render_quality", font.renderQuality);
		spe.putInt("daytime_txt_set_theme_font_size_v2", font.size);
		spe.putInt("daytime_txt_set_theme_font_row_gap", font.rowGap);
		spe.putInt("daytime_txt_set_theme_font_color_v2", font.color);

		HyperLinkTheme ht = vs.txtDayTimeTheme.linkTheme;
		spe.putInt("daytime_txt_set_theme_link_tc", ht.txtLinkColor);
		spe.putInt("daytime_txt_set_theme_link_ic", ht.imgLinkColor);
		spe.putInt("daytime_txt_set_theme_link_cc", ht.clickedLinkColor);

		SelectionTheme st = vs.txtDayTimeTheme.selTheme;
		spe.putInt("daytime_txt_set_theme_sel_bkc", st.bkgColor);
		spe.putInt("daytime_txt_set_theme_sel_tc", st.txtColor);
		spe.putInt("daytime_txt_set_theme_anno_bkc", st.annoBkgColor);

		spe.putInt("daytime_screenlight", vs.txtDayTimeTheme.screenLight);
	}


	/**
	 * Night counterpart under a neight_ prefix, plus the night screen light.
	 */
	private void saveNeightModeTextSetting(ViewerSetting vs) {
		TextBackground bg = vs.txtNeightTheme.bkg;
		spe.putInt("neight_txt_set_theme_bkg_color_v2", bg.bkColor);
		putInt("neight_txt_set_theme_bkg_color_fill_mode_v2", bg.bkcFillMode);
		spe.putBoolean("neight_txt_set_theme_bkg_use_img_v2", bg.useImage);
		spe.putString("neight_txt_set_theme_bkg_img_v2", bg.useImage ? bg.imgName : null);
		TextFont txtFont = vs.txtNeightTheme.font;
		spe.putBoolean("neight_txt_set_theme_font_bold", txtFont.isBold);
		spe.putBoolean("neight_txt_set_theme_font_anti_flicker", txtFont.isAntiFlicker);
		spe.putBoolean("neight_txt_set_theme_font_shadow", txtFont.withShadow);
		spe.putString("neight_txt_set_theme_font_name", txtFont.name);
		putInt("neight_txt_set_theme_font_render_quality", txtFont.renderQuality);
		spe.putInt("neight_txt_set_theme_font_size_v2", txtFont.size);
		spe.putInt("neight_txt_set_theme_font_row_gap", txtFont.rowGap);
		spe.putInt("neight_txt_set_theme_font_color_v2", txtFont.color);
		HyperLinkTheme hlTheme = vs.txtNeightTheme.linkTheme;
		spe.putInt("neight_txt_set_theme_link_tc", hlTheme.txtLinkColor);
		spe.putInt("neight_txt_set_theme_link_ic", hlTheme.imgLinkColor);
		spe.putInt("neight_txt_set_theme_link_cc", hlTheme.clickedLinkColor);
		SelectionTheme selTheme = vs.txtNeightTheme.selTheme;
		spe.putInt("neight_txt_set_theme_sel_bkc", selTheme.bkgColor);
		spe.putInt("neight_txt_set_theme_sel_tc", selTheme.txtColor);
		spe.putInt("neight_txt_set_theme_anno_bkc", selTheme.annoBkgColor);
		spe.putInt("neight_screenlight", vs.txtNeightTheme.screenLight);
	}

	/**
	 * Reads each value with the current field as default. When an image background is on but the
	 * name is null, or it is neither a built-in resource nor an existing file, vs.txtTheme is set
	 * to template 4 after the font is read.
	 */
	private void loadDayTimeModeSetting(ViewerSetting vs) {
		TextBackground bg = vs.txtDayTimeTheme.bkg;
		bg.bkcFillMode = getInt("daytime_txt_set_theme_bkg_color_fill_mode_v2", bg.bkcFillMode);
		bg.bkColor = sp.getInt("daytime_txt_set_theme_bkg_color_v2", bg.bkColor);
		boolean missBgImg = false;
		bg.useImage = sp.getBoolean("daytime_txt_set_theme_bkg_use_img_v2", bg.useImage);
		if (bg.useImage) {
			bg.imgName = sp.getString("daytime_txt_set_theme_bkg_img_v2", bg.imgName);
			// getBkImageRes returns -1 for a name that is not a built-in image, so only such names
			// are checked on disk.
			if (bg.imgName == null || (bg.getBkImageRes() == -1 && !FileSystem.fileIsExist(bg.imgName))) {
				missBgImg = true;
			}
		}
		TextFont txtFont = vs.txtDayTimeTheme.font;
		txtFont.isBold = sp.getBoolean("daytime_txt_set_theme_font_bold", txtFont.isBold);
		txtFont.isAntiFlicker = sp.getBoolean("daytime_txt_set_theme_font_anti_flicker", txtFont.isAntiFlicker);
		txtFont.withShadow = sp.getBoolean("daytime_txt_set_theme_font_shadow", txtFont.withShadow);
		txtFont.name = sp.getString("daytime_txt_set_theme_font_name", txtFont.name);
		txtFont.renderQuality = getInt("daytime_txt_set_theme_font_render_quality", txtFont.renderQuality);
		txtFont.size = sp.getInt("daytime_txt_set_theme_font_size_v2", txtFont.size);
		txtFont.rowGap = sp.getInt("daytime_txt_set_theme_font_row_gap", txtFont.rowGap);
		txtFont.color = sp.getInt("daytime_txt_set_theme_font_color_v2", txtFont.color);
		// The reset applies to vs.txtTheme, the active text theme.
		if (missBgImg) vs.txtTheme.setThemeTemplate(4);
		HyperLinkTheme hlTheme = vs.txtDayTimeTheme.linkTheme;
		hlTheme.txtLinkColor = sp.getInt("daytime_txt_set_theme_link_tc", hlTheme.txtLinkColor);
		hlTheme.imgLinkColor = sp.getInt("daytime_txt_set_theme_link_ic", hlTheme.imgLinkColor);
		hlTheme.clickedLinkColor = sp.getInt("daytime_txt_set_theme_link_cc", hlTheme.clickedLinkColor);
		SelectionTheme selTheme = vs.txtDayTimeTheme.selTheme;
		selTheme.bkgColor = sp.getInt("daytime_txt_set_theme_sel_bkc", selTheme.bkgColor);
		selTheme.txtColor = sp.getInt("daytime_txt_set_theme_sel_tc", selTheme.txtColor);
		selTheme.annoBkgColor = sp.getInt("daytime_txt_set_theme_anno_bkc", selTheme.annoBkgColor);
		// The default is the global screen light, so a missing key copies the global brightness.
		vs.txtDayTimeTheme.screenLight = sp.getInt("daytime_screenlight", vs.globSetting.screenLight);
	}

	/**
	 * Screen light defaults to the activity's current brightness; -1 is kept when it is unknown or
	 * the context is not an Activity, since that cast throws and is caught. Gestures are reset to
	 * defaults here, and loadTextSetting later reads the stored gesture keys.
	 */
	private void loadGlobSetting(ViewerSetting vs) {
		GlobSetting gs = vs.globSetting;
		float sl = -1.0F;
		try {
			sl = AndroidHardware.getActivityBrightness((Activity) context);
		} catch (Exception | Error e) {
			// Brightness unavailable; keep -1 (system default).
		}
		// A fraction such as 0.6 becomes 60 and 0.456 becomes 45, since the cast truncates; -1
		// stays -1.
		int ssl = (int) (sl == -1 ? -1 : 100 * sl);
		gs.screenMode = getInt("sys_set_common_screen_mode", gs.screenMode);
		gs.screenCanSuspend = getInt("sys_set_common_keep_screen_on", gs.screenCanSuspend);
		gs.screenLight = getInt("sys_set_common_screen_light1", ssl);
		gs.autoSaveSeconds = getInt("sys_set_common_auto_save_secs", gs.autoSaveSeconds);
		gs.startupShowBookShelf = sp.getBoolean("sys_set_common_show_last_read", gs.startupShowBookShelf);
		gs.showSysCaptionBar = sp.getBoolean("sys_set_show_sys_caption", gs.showSysCaptionBar);
		gs.showQuitConfirmDlg = sp.getBoolean("sys_set_show_quit_dlg1", gs.showQuitConfirmDlg);

		gs.txtDefaultToolName = sp.getString("sys_txt_def_tool", gs.txtDefaultToolName);
		gs.picDefaultToolName = sp.getString("sys_pic_def_tool", gs.picDefaultToolName);

		// Defaults to 0 when never saved, whatever the current value.
		gs.readingFontMode = getInt("sys_set_screen_reading_mode", 0);

		// Init touch gesture.
		TextGestureSetting gesture = vs.txtGesture;
		// Resetting first means loadTextSetting only overrides the gesture keys that were actually
		// saved.
		gesture.setDefault();

		WorkArea workArea = vs.workArea;
		workArea.pageVGap0 = sp.getInt("sys_set_workarea_margin_top_v2", workArea.pageVGap0);
		workArea.pageVGap1 = sp.getInt("sys_set_workarea_margin_bottom_v2", workArea.pageVGap1);
		workArea.pageHGap0 = sp.getInt("sys_set_workarea_margin_left_v2", workArea.pageHGap0);
		workArea.pageHGap1 = sp.getInt("sys_set_workarea_margin_right_v2", workArea.pageHGap1);

		MultimediaSetting mediaSetting = vs.mediaSetting;
		mediaSetting.enableSoundFX = sp.getBoolean("sys_set_enable_sound_fx", mediaSetting.enableSoundFX);
		mediaSetting.aniFXTxtNextPage.fxType = getInt("sys_set_txt_page_fx_type", mediaSetting.aniFXTxtNextPage.fxType);
		mediaSetting.aniFXPicNextPage.fxType = getInt("sys_set_pic_page_fx_type", mediaSetting.aniFXPicNextPage.fxType);
		mediaSetting.aniFXNavigateFront.fxType = getInt("sys_set_navigate_fx_type", mediaSetting.aniFXNavigateFront.fxType);
		mediaSetting.aniFXFileChanged.fxType = getInt("sys_set_file_change_fx_type", mediaSetting.aniFXFileChanged.fxType);
		mediaSetting.setTxtTurnPageAni(mediaSetting.aniFXTxtNextPage.fxType);
		mediaSetting.setPicTurnPageAni(mediaSetting.aniFXPicNextPage.fxType);
		mediaSetting.setNavigationAni(mediaSetting.aniFXNavigateFront.fxType);

		// Duration defaults to 400 when never saved, whatever the current value.
		mediaSetting.setDuration(getInt("sys_set_fx_duration", 400));

		InfoArea infoArea = vs.infoArea;
		infoArea.showBatteryIcon = sp.getBoolean("sys_set_infoarea_show_bettery_icon", infoArea.showBatteryIcon);

		// Init cmds on tool bar.
		Toolbar tb = vs.toolbar;
		tb.txtCmds[0] = getInt("sys_set_txt_tb_1", tb.txtCmds[0]);
		tb.txtCmds[1] = getInt("sys_set_txt_tb_2", tb.txtCmds[1]);
		tb.txtCmds[2] = getInt("sys_set_txt_tb_3", tb.txtCmds[2]);
		tb.txtCmds[3] = getInt("sys_set_txt_tb_4", tb.txtCmds[3]);
		tb.txtCmds[4] = getInt("sys_set_txt_tb_5", tb.txtCmds[4]);
		tb.picCmds[0] = getInt("sys_set_pic_tb_1", tb.picCmds[0]);
		tb.picCmds[1] = getInt("sys_set_pic_tb_2", tb.picCmds[1]);
		tb.picCmds[2] = getInt("sys_set_pic_tb_3", tb.picCmds[2]);
		tb.picCmds[3] = getInt("sys_set_pic_tb_4", tb.picCmds[3]);
		tb.picCmds[4] = getInt("sys_set_pic_tb_5", tb.picCmds[4]);
		tb.htmlCmds[0] = getInt("sys_set_html_tb_1", tb.htmlCmds[0]);
		tb.htmlCmds[1] = getInt("sys_set_html_tb_2", tb.htmlCmds[1]);
		tb.htmlCmds[2] = getInt("sys_set_html_tb_3", tb.htmlCmds[2]);
		tb.htmlCmds[3] = getInt("sys_set_html_tb_4", tb.htmlCmds[3]);
		tb.htmlCmds[4] = getInt("sys_set_html_tb_5", tb.htmlCmds[4]);

		// Load plugin settings.
		PluginSetting ps = vs.pluginSetting;
		ps.pdfIsEnable = sp.getBoolean("sys_set_plugin_pdf", ps.pdfIsEnable);
		ps.comicIsEnable = sp.getBoolean("sys_set_plugin_comic", ps.comicIsEnable);
		ps.mxIsEnable = sp.getBoolean("sys_set_plugin_mx", ps.mxIsEnable);
		ps.voiceIsEnable = sp.getBoolean("sys_set_plugin_voice", ps.voiceIsEnable);
	}

	/**
	 * Reads the text options back with current values as defaults, except vmMinHeapSize, which
	 * defaults to 0. A missing background image sets vs.txtTheme to template 4, after the font
	 * values are read.
	 */
	private void loadTextSetting(ViewerSetting vs) {
		TextNormalSetting comSet = vs.txtSetting;
		ScrollMode sm = comSet.settingScrollMode;
		sm.scrollMode = getInt("txt_set_scroll_mode", sm.scrollMode); // auto scroll mode.
		sm.waitTime = sp.getInt("txt_set_scroll_timing", sm.waitTime); // auto scroll.
		sm.scrollPixels = sp.getInt("txt_set_scroll_speed", sm.scrollPixels); // scroll speed.
		comSet.showInfoInFullScreen = sp.getBoolean("txt_set_common_show_summary", comSet.showInfoInFullScreen);
		comSet.isSearchFromBegin = sp.getBoolean("txt_set_common_search_from_begin", comSet.isSearchFromBegin);
		// Stored as a string through putInt, so it is read with getInt here.
		vs.globSetting.vmMinHeapSize = getInt("sys_set_common_reading_cache", 0);
		comSet.autoNextFile = sp.getBoolean("txt_set_common_auto_next_file", comSet.autoNextFile);
		comSet.saveLastLine = sp.getBoolean("txt_set_common_keep_last_line", comSet.saveLastLine);
		// Writes a static default charset shared by the whole process.
		TextEncoding.DefaultAnsiCharsetName = sp.getString("txt_set_common_def_charset_name", TextEncoding.DefaultAnsiCharsetName);

		// Load typeset norm
		TextTypeset typesetMode = vs.txtTypeset;
		typesetMode.isFirstLineIndent = sp.getBoolean("txt_set_typeset_indent", typesetMode.isFirstLineIndent);
		typesetMode.zipBlankCount = getInt("txt_set_typeset_zip_blank", typesetMode.zipBlankCount);
		typesetMode.chineseCovertMode = getInt("txt_set_typeset_chinese_covert_mode", typesetMode.chineseCovertMode);
		typesetMode.isWordBreak = sp.getBoolean("txt_set_typeset_work_break", typesetMode.isWordBreak);
		typesetMode.isSmartEnter = sp.getBoolean("txt_set_typeset_combine_break_line", typesetMode.isSmartEnter);
		typesetMode.isVertical = sp.getBoolean("txt_set_typeset_vertical_mode", typesetMode.isVertical);

		// Load gesture settings.
		TextGestureSetting gesture = vs.txtGesture;
		gesture.gtl2rIsTurnPage = getBoolean("txt_set_gesture_l2r_v2", gesture.gtl2rIsTurnPage);
		gesture.gtt2bIsAniScroll = getBoolean("txt_set_gesture_t2b", gesture.gtt2bIsAniScroll);
		gesture.gtShowMenu = getBoolean("txt_set_gesture_show_menu", gesture.gtShowMenu);
		gesture.gtclkMode = getInt("txt_set_gesture_clk", gesture.gtclkMode);
		gesture.gtClickInterval = getInt("txt_set_gesture_clk_interval", gesture.gtClickInterval);
		gesture.gtlt2lbIsAdjustBrightness = getBoolean("txt_set_gesture_lt2lb", gesture.gtlt2lbIsAdjustBrightness);
		gesture.gtrt2tbIsDynaimcZoom = getBoolean("txt_set_gesture_rt2rb", gesture.gtrt2tbIsDynaimcZoom);
		gesture.gtMultiPtsZoom = sp.getBoolean("txt_set_gesture_mulpt_zoom", gesture.gtMultiPtsZoom);

		TextBackground bg = vs.txtTheme.bkg;
		bg.bkcFillMode = getInt("txt_set_theme_bkg_color_fill_mode_v2", bg.bkcFillMode);
		bg.bkColor = sp.getInt("txt_set_theme_bkg_color_v2", bg.bkColor);
		boolean missBgImg = false;
		bg.useImage = sp.getBoolean("txt_set_theme_bkg_use_img_v2", bg.useImage);
		if (bg.useImage) {
			bg.imgName = sp.getString("txt_set_theme_bkg_img_v2", bg.imgName);
			if (bg.imgName == null || (bg.getBkImageRes() == -1 && !FileSystem.fileIsExist(bg.imgName))) {
				missBgImg = true;
			}
		}
		TextFont font = vs.txtTheme.font;
		font.isBold = sp.getBoolean("txt_set_theme_font_bold", font.isBold);
		font.renderQuality = getInt("txt_set_theme_font_render_quality", font.renderQuality);
		font.name = sp.getString("txt_set_theme_font_name", font.name);
		font.isAntiFlicker = sp.getBoolean("txt_set_theme_font_anti_flicker", font.isAntiFlicker);
		font.withShadow = sp.getBoolean("txt_set_theme_font_shadow", font.withShadow);
		font.size = sp.getInt("txt_set_theme_font_size_v2", font.size);
		font.rowGap = sp.getInt("txt_set_theme_font_row_gap", font.rowGap);
		font.color = sp.getInt("txt_set_theme_font_color_v2", font.color);
		// Runs after the font keys, so the template is applied on top of the values just loaded.
		if (missBgImg) vs.txtTheme.setThemeTemplate(4);
		HyperLinkTheme hlTheme = vs.txtTheme.linkTheme;
		hlTheme.txtLinkColor = sp.getInt("txt_set_theme_link_tc", hlTheme.txtLinkColor);
		hlTheme.imgLinkColor = sp.getInt("txt_set_theme_link_ic", hlTheme.imgLinkColor);
		hlTheme.clickedLinkColor = sp.getInt("txt_set_theme_link_cc", hlTheme.clickedLinkColor);
		SelectionTheme selTheme = vs.txtTheme.selTheme;
		selTheme.bkgColor = sp.getInt("txt_set_theme_sel_bkc", selTheme.bkgColor);
		selTheme.txtColor = sp.getInt("txt_set_theme_sel_tc", selTheme.txtColor);
		selTheme.annoBkgColor = sp.getInt("txt_set_theme_anno_bkc", selTheme.annoBkgColor);
		// Restores a static selection id shared with the theme page.
		ThemePage.CUR_SEL_ID = sp.getLong("txt_set_theme_cur_sel", ThemePage.CUR_SEL_ID);

		// Load key board setting.
		vs.txtKeyboard.keyVolUp = sp.getInt("txt_set_kb_vol_up", vs.txtKeyboard.keyVolUp);
		vs.txtKeyboard.keyVolDown = sp.getInt("txt_set_kb_vol_down", vs.txtKeyboard.keyVolDown);

		// The picture viewer shares the volume key setting with the text viewer.
		vs.picKeyboard.keyVolUp = vs.txtKeyboard.keyVolUp;
		vs.picKeyboard.keyVolDown = vs.txtKeyboard.keyVolDown;
	}

	/**
	 * Open and align modes go through putInt as strings; keepLastZoomScale is stored under the key
	 * pic_set_comic_mode.
	 */
	private void savePicSetting(ViewerSetting vs) {
		PicNormalSetting comSet = vs.picSetting;
		putInt("pic_set_open_mode", comSet.picOpenMode);
		putInt("pic_set_align_mode", comSet.picAlignMode);
		spe.putBoolean("pic_set_comic_mode", comSet.keepLastZoomScale);
	}

	/**
	 * Stored with the editor's native types, so loadHtmlSetting reads them with sp.getBoolean and
	 * sp.getInt.
	 */
	private void saveHtmlSetting(ViewerSetting vs) {
		HtmlSetting cs = vs.htmlSetting;
		spe.putBoolean("html_set_auto_fit_screen_width", cs.autoFitScreenWidth);
		spe.putBoolean("html_set_block_network_image", cs.blockNetworkImage);
		spe.putBoolean("html_set_is_text_mode", cs.isTextMode);
		spe.putBoolean("html_set_show_zoom_controls", cs.showZoomInControls);
		spe.putInt("html_set_scale", cs.scale);
	}

	/**
	 * Stores the update timestamps and shelf mode as longs, read back by loadNetSetting with
	 * sp.getLong.
	 */
	private void saveNetSetting(ViewerSetting vs) {
		UpdateSetting us = vs.updateSetting;
		spe.putLong("update_time", us.lastUpdateTime);
		spe.putLong("shelf_show_mode", us.shelfShowMode);
		spe.putLong("check_notification_time", us.lastCheckNotificationTime);
		spe.putLong("enter_bookstore_time", us.lastEnterBookStoreTime);
		spe.putLong("check_upload_book_time", us.lastUploadBookTime);
	}


    /**
     * Night counterpart of loadDayTimeModeSetting; a missing background image sets vs.txtTheme to
     * template 3 instead of 4.
     */
    private void loadNeightModeSetting(ViewerSetting setting) {
        boolean resetTheme = false;
        TextBackground bkg = setting.txtNeightTheme.bkg;
        bkg.bkcFillMode = getInt("neight_txt_set_theme_bkg_color_fill_mode_v2", bkg.bkcFillMode);
        bkg.bkColor = sp.getInt("neight_txt_set_theme_bkg_color_v2", bkg.bkColor);
        bkg.useImage = sp.getBoolean("neight_txt_set_theme_bkg_use_img_v2", bkg.useImage);
        if (bkg.useImage) {
            bkg.imgName = sp.getString("neight_txt_set_theme_bkg_img_v2", bkg.imgName);
            // && binds tighter than ||, so this reads: name null, or (not a built-in image and no
            // such file).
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

        // Applied after the night font values have been read.
        if (resetTheme) setting.txtTheme.setThemeTemplate(3);

        HyperLinkTheme lt = setting.txtNeightTheme.linkTheme;
        lt.txtLinkColor = sp.getInt("neight_txt_set_theme_link_tc", lt.txtLinkColor);
        lt.imgLinkColor = sp.getInt("neight_txt_set_theme_link_ic", lt.imgLinkColor);
        lt.clickedLinkColor = sp.getInt("neight_txt_set_theme_link_cc", lt.clickedLinkColor);

        SelectionTheme st = setting.txtNeightTheme.selTheme;
        st.bkgColor = sp.getInt("neight_txt_set_theme_sel_bkc", st.bkgColor);
        st.txtColor = sp.getInt("neight_txt_set_theme_sel_tc", st.txtColor);
        st.annoBkgColor = sp.getInt("neight_txt_set_theme_anno_bkc", st.annoBkgColor);
        // The default is the global screen light, as in the day loader.
        setting.txtNeightTheme.screenLight = sp.getInt("neight_screenlight", setting.globSetting.screenLight);
    }

    /**
     * Stored ints are narrowed to byte, so only values from -128 to 127 survive the round trip.
     */
    private void loadPicSetting(ViewerSetting setting) {
        PicNormalSetting pns = setting.picSetting;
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

    /**
     * lastEnterBookStoreTime defaults to the current time and lastUploadBookTime to 0 when never
     * saved, instead of their current values.
     */
    private void loadNetSetting(ViewerSetting setting) {
        UpdateSetting us = setting.updateSetting;
        us.lastUpdateTime = sp.getLong("update_time", us.lastUpdateTime);
        us.shelfShowMode = sp.getLong("shelf_show_mode", us.shelfShowMode);
        us.lastCheckNotificationTime = sp.getLong("check_notification_time", us.lastCheckNotificationTime);
        us.lastEnterBookStoreTime = sp.getLong("enter_bookstore_time", System.currentTimeMillis());
        us.lastUploadBookTime = sp.getLong("check_upload_book_time", 0);
    }

    /**
     * Reads a string from any named preference file; null for an empty file name or key, defVal
     * when the key is missing, ClassCastException when the key holds another type.
     */
    public static String readPreferences(Context ctx, String prefsName, String key, String defVal) {
        if (StringUtil.isEmpty(prefsName) || StringUtil.isEmpty(key)) return null;
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString(key, defVal);
    }

    /**
     * commit writes synchronously and returns whether the value reached disk; false also for an
     * empty file name or key.
     */
    public static boolean writePreferences(Context ctx, String prefsName, String key, String val) {
        if (StringUtil.isEmpty(prefsName) || StringUtil.isEmpty(key)) return false;
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putString(key, val);
        return spe.commit();
    }

    /**
     * Uses the bookstore_version file; a key stored with another type throws ClassCastException.
     */
    public static float readBookStoreSetting(Context ctx, String key, float defVal) {
        SharedPreferences prefs = ctx.getSharedPreferences("bookstore_version", Context.MODE_PRIVATE);
        return prefs.getFloat(key, defVal);
    }

    /**
     * Writes synchronously and returns the commit result.
     */
    public static boolean writeBookStoreSetting(Context ctx, String key, float val) {
        SharedPreferences prefs = ctx.getSharedPreferences("bookstore_version", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putFloat(key, val);
        return spe.commit();
    }

    /**
     * 0 when the time was never written.
     */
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

    /**
     * Returns "" rather than null when no phone is saved.
     */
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

    /**
     * Reads the test_ip_v6 key of the ip_address file, defVal when missing.
     */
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


    /**
     * Reads the isshow flag of the bkshelf_menu file, defaultVal when missing.
     */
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


    /**
     * Reads the islist flag of the shelfstyle file, defaultVal when missing.
     */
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
        // The default goes through the same string form, e.g. 400 becomes "400" and parses back to
        // 400; a stored text that is not a number throws NumberFormatException out of the loader.
        String val = sp.getString(key, Integer.toString(defVal));
        return Integer.parseInt(val);
    }

    private void putInt(String key, int val) {
        // Requires an open editor in spe.
        spe.putString(key, Integer.toString(val));
    }

    private boolean getBoolean(String key, boolean defVal) {
        // parseBoolean is lenient: anything other than true, in any letter case, reads as false.
        String val = sp.getString(key, Boolean.toString(defVal));
        return Boolean.parseBoolean(val);
    }

    private void putBoolean(String key, boolean val) {
        // Requires an open editor in spe.
        spe.putString(key, Boolean.toString(val));
    }

    /**
     * Returns false only when the CREATE fails.
     */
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

        try {
            db.execSQL(sql);
            return true;
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Reads every upload record in table order; the progress text is parsed back to a float, e.g.
     * "37.5" gives 37.5. A row with null or non-numeric progress throws and ends the read, keeping
     * the rows already added.
     */
    public ReadHistory readUpload() {
        ReadHistory lhs = new ReadHistory();
        try {
            if (db != null && db.isOpen()) {
                Cursor c = db.query("upload_book", TABLE_UPLOAD_FLDS,
                        null, null, null, null, null);
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    BookUrl bu = new BookUrl();
                    bu.lastReadBmc = new BookmarkWithContent();
                    bu.id = c.getInt(0);
                    bu.url = c.getString(1);
                    String progress = c.getString(2);
                    // Progress is stored as text by addUpload and updateUpload, so it is parsed
                    // here.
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

    /**
     * Inserts a new record without checking for an existing one; author and channel stay NULL.
     * Requires bu.lastReadBmc to be non-null.
     */
    public void addUpload(BookUrl bu) {
        if (bu == null || !db.isOpen()) return;
        ContentValues cv = new ContentValues();
        String progress = Float.toString(bu.lastReadBmc.percent);
        cv.put("book_name", bu.url);
        cv.put("book_progress", progress);
        cv.put("book_readtime", bu.lastReadDate);
        db.insert("upload_book", "book_id", cv);
    }

    /**
     * Rewrites name, progress and time of the record whose book_id equals bu.id; no row, no
     * change.
     */
    public void updateUpload(BookUrl bu) {
        if (bu == null || !db.isOpen()) return;
        ContentValues cv = new ContentValues();
        String progress = Float.toString(bu.lastReadBmc.percent);
        cv.put("book_name", bu.url);
        cv.put("book_progress", progress);
        cv.put("book_readtime", bu.lastReadDate);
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


    /**
     * Looks up one user's saved batch size and remember flag for a book; never returns null.
     */
    public ChargeRemember findBookBatchDownloadNum(String phone, long bookId) {
        ChargeRemember cr = new ChargeRemember();
        try {
            if (db != null && db.isOpen()) {
                String sb = "user_name=? and " +
                        "book_id=" + Long.toString(bookId);
                Cursor c = db.query("batch_download_count", TABLE_BD_FLDS,
                        sb, new String[]{String.valueOf(phone)}, null, null, null);
                // With no matching row, moveToFirst returns false and the fresh ChargeRemember
                // keeps its default values.
                if (c != null) {
                    if (c.moveToFirst()) {
                        cr.num = c.getLong(3);
                        cr.remember = c.getLong(4);
                    }
                    c.close();
                    return cr;
                }
            }
        } catch (Exception e) {
        }
        return cr;
    }

    /**
     * Upserts the batch size and remember flag of one user and book.
     */
    public void updateBookBatchDownloadNum(String phone, long bookId, long vnum, long isRemeber) {
        int id = -1;
        try {
            if (db != null && db.isOpen()) {
                String sb = "user_name=? and " +
                        "book_id=" + Long.toString(bookId);
                Cursor c = db.query("batch_download_count", TABLE_BD_FLDS,
                        sb, new String[]{String.valueOf(phone)}, null, null, null);
                // With no matching row id stays -1 and the row is inserted; an
                // existing row is updated by _id. This makes the method an upsert per user and
                // book.
                if (c != null) {
                    if (c.moveToFirst()) {
                        id = c.getInt(0);
                    }
                    c.close();
                }
            }
        } catch (Exception r) {
            id = -1;
        }
        // A failed lookup also leaves id at -1, so the row is inserted.
        ContentValues cv = new ContentValues();
        cv.put("user_name", phone);
        cv.put("book_id", bookId);
        cv.put("vcount", vnum);
        cv.put("isremember", isRemeber);
        try {
            // No row for this user and book, so a new one is added; otherwise the existing row is
            // rewritten by _id.
            if (id < 0)
                db.insert("batch_download_count", "_id", cv);
            else
                db.update("batch_download_count", cv, "_id=" + Long.toString(id), null);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the record of one user and book; an empty phone is ignored.
     */
    public void deletBookBatchDownloadNum(String phone, long bookId) {
        if(StringUtil.isEmpty(phone)) return;
        try {
            if (db != null && db.isOpen()) {
                String sb = "user_name=? and " +
                        "book_id=" + Long.toString(bookId);
                db.delete("batch_download_count", sb, new String[]{phone});
            }
        } catch (Exception e) {}
    }

    /**
     * Removes every record of one user.
     */
    public void deletBookBatchDownloadNum(String phone) {
        if(StringUtil.isEmpty(phone)) return;
        try {
            if (db != null && db.isOpen()) {
                String sb = "user_name=?";
                db.delete("batch_download_count", sb, new String[]{phone});
            }
        } catch (Exception e) {}
    }


    /**
     * Skips the CREATE when BOOKLIST exists; false only when creation fails.
     */
    private boolean createListTable() {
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

    /**
     * Sets HASPAY to 1 for one chapter of a user's book. hasChapter gives -1 for a chapter without
     * a row, so the update also runs then but matches no row.
     */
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


    /**
     * Lists the paid chapters (HASPAY 1) of the user's book in chapter order; empty set on any
     * miss. HASPAY='1' compares text with the integer column, which SQLite converts, so a stored 1
     * matches.
     */
    public NBSBookVolumeSet findBookBoughtList(int bookId, String phone) {
        NBSBookVolumeSet vs = new NBSBookVolumeSet();
        try {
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

    /**
     * Returns the unbroken run of chapters starting at chapter, up to howMany when positive.
     * Example: chapter 5 with stored 5, 6 and 8 returns 5 and 6, sets lastIndex to 6 and deletes
     * chapters above 6 of that book for every user.
     */
    public NBSBookVolumeSet findBookVolums(String id, String phone, int chapter, int howMany) {
        NBSBookVolumeSet vs = new NBSBookVolumeSet();
        lastIndex = 0;
        try {
            if (db != null && db.isOpen() && id != null) {
                StringBuilder sb = new StringBuilder()
                        .append("BOOKID=?")
                        .append(" and USERID=?")
                        .append(" and CHAPTER >= ").append(chapter)
                        .append(" order by CHAPTER asc");
                // The limit is appended to the selection text, after the ordering.
                if (howMany > 0) {
                    sb.append(" limit ").append(howMany);
                }
                Cursor c = db.query("BOOKLIST", TABLE_BOUGHT_VOLUMS_FLDS,
                        sb.toString(), new String[]{id, String.valueOf(phone)}, null, null, null);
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
                    // A gap ends the run; the rows after the last good chapter are deleted. If the
                    // first stored chapter is not the one asked for, chapters from chapter onward
                    // are deleted and the set comes back empty.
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
     * True when the user's book has any BOOKLIST row; the chapter itself is not part of the query.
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
     * Returns HASPAY of the chapter's row: -1 when there is no row, otherwise the stored value,
     * with NULL read as 0.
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
                    // Position 9 of TABLE_BOUGHT_VOLUMS_FLDS is HASPAY.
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
     * Number of stored chapter rows of the user's book; 0 on any miss.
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
     * Deletes the book's chapter rows for every user.
     */
    public void deleteChaptersById(String id) {
        if (id == null || !db.isOpen()) return;
        StringBuilder sb = new StringBuilder()
                .append("BOOKID=?");
        db.delete("BOOKLIST", sb.toString(), new String[]{id});
    }

    /**
     * Deletes the book's chapters numbered above chapter for every user; chapter 6 keeps 1 to 6.
     */
    public void deleteChaptersByIdAndChapterId(String id, int chapter) {
        if (id == null || !db.isOpen()) return;
        StringBuilder sb = new StringBuilder()
                .append("BOOKID=?")
                .append(" and CHAPTER>").append(chapter);
        db.delete("BOOKLIST", sb.toString(), new String[]{id});
    }

    /**
     * Defaults to the external storage root with a trailing slash, or null when storage is
     * unavailable.
     */
    public static String readBookPath(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("lastlocalbook", Context.MODE_PRIVATE);
        return prefs.getString("bookpath", StorageService.getSDCardDir("/"));
    }


    /**
     *保存阅读的是哪本书
     *
     * @param context
     * @param bookPath 书的路径
     */
    public static boolean writeBookPath(Context context, String bookPath) {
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
        try {
            // 旧表补加列，列已存在时会抛异常，忽略即可
            String sql = "ALTER TABLE " + "WOBOOK" + " ADD COLUMN BEGINCHARPTER LONG";
            String sql_temp = "ALTER TABLE " + "WOBOOK" + " ADD COLUMN BOOKID TEXT";
            // Both steps share one try; after the first run BEGINCHARPTER exists, that step throws
            // and the BOOKID step is not reached.
            db.execSQL(sql);
            db.execSQL(sql_temp);
        } catch (Exception localException) {
        }
        ret = true;
        return ret;
    }

    /**
     * Inserts only when no row has this CNTINDEX, so an existing entry is never refreshed.
     * netbookid is stored as the BOOKID text that DeleteWoShelf filters on.
     */
    public void InsertWoReaderAllColum(String cntIndex,
                                       String chapterAllIndex, String volumeAllIndex, long chaptersno, long beginchapter, String netbookid) {
        if (hasWoReaderTheBook(cntIndex) == false) {
            final ContentValues values = new ContentValues();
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
     * Reads the first row for CNTINDEX; BOOKID is not loaded. null when missing, closed or on
     * failure.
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

    /**
     * A null cntIndex is bound as the text "null".
     */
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

    /**
     * Writes READERACCESS on the user's row for the net book; no row, no change.
     */
    public void setReaderAccess(String userId, long netBookId, int vacess) {

        try {
            if (db == null || !db.isOpen())
                return;
            ContentValues values = new ContentValues();
            String whereClause =
                    "USERID" + "=? and " + "NETBOOKID" + "="
                            + Long.toString(netBookId);
            values.put("READERACCESS", vacess);
            db.update("NETBOOKSHELF", values, whereClause, new String[]{String.valueOf(userId)});
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores maxNum as VCT; VCT is a TEXT column, so 12 is kept as "12", which isVolumeUpate later
     * parses back.
     */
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

    /**
     * Removes the WOBOOK rows of one net book; cntIndex is not part of the filter.
     */
    public void DeleteWoShelf(String cntIndex, String netbookid) {
        try {
            if (db == null || !db.isOpen())
                return;
            String result_temp = "";
            String temp = " BOOKID=?";
            result_temp = result_temp + temp;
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
        // For chapters already stored, HASPAY may change only when bpay is set and purchaseType is
        // 2: iscp 1 marks paid, 0 unpaid. New chapters get every field, with HASPAY by the same
        // rule when bpay is set (NULL otherwise) and 0 when it is not. Returns true unless bookid
        // is null or the database is closed.
        try {
            if (bookid == null || !db.isOpen()){
                return false;
            }
            if (bookVolumeSet != null) {
                ContentValues values = new ContentValues();
                for (NBSBookVolume bookVolume : bookVolumeSet) {
                    values.clear();
                    // hasChapter gives -1 only when the chapter has no row for this user.
                    if (-1 != hasChapter(bookid, userid, bookVolume.index)){
                        if (bpay){
                            if (bookVolume.purchaseType == 2 && bookVolume.iscp == 1){
                                values.put("HASPAY", 1);
                            }else if (bookVolume.purchaseType == 2 && bookVolume.iscp == 0){
                                values.put("HASPAY", 0);
                            }
                        }
                        if (values.size() > 0){
                            String where = "BOOKID" + "=?" + " and " + "USERID" + "=?" + " and " + "CHAPTER" + "=" + bookVolume.index;
                            // Writes lock on the database object; the other methods here do not
                            // take this lock.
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
                    if (bpay) {
                        if (bookVolume.purchaseType == 2 && bookVolume.iscp == 1) {
                            values.put("HASPAY", 1);
                        } else if (bookVolume.purchaseType == 2 && bookVolume.iscp == 0) {
                            values.put("HASPAY", 0);
                        }
                    }else{
                        // Without bpay a new chapter always starts unpaid.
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
        // BookChargeList holds the table name ("WOBOOKLIST"), and every booklist method uses it as
        // the table.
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

    /**
     * Existing entry and ischarge: only CNTINDEX and VOLUMELIST are updated, CHARGENUMS stays. No
     * entry: all four columns are inserted. Existing entry without ischarge: nothing happens.
     */
    public void InsertWoReaderColumBookList(String cntindex, String volumelist, String netBookId,
                                            boolean ischarge, long chargenums) {
        // The existence check runs again in the else branch, so two queries happen when the first
        // branch is not taken.
        if (hasWoReaderTheBookList(cntindex) && ischarge) {
            final ContentValues values = new ContentValues();
            if (!StringUtil.isEmpty(cntindex))
                values.put("CNTINDEX", cntindex);
            if (!StringUtil.isEmpty(volumelist))
                values.put("VOLUMELIST", volumelist);
            try {
                String whereClause = "CNTINDEX" + "=?";
                long b = db.update(BookChargeList, values, whereClause, new String[]{String.valueOf(cntindex)});
                System.out.println(b);
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        } else if (hasWoReaderTheBookList(cntindex) == false) {
            // Reached only when no entry has this CNTINDEX.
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
     * True when an entry with this CNTINDEX exists in the BookChargeList table.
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
     * CHARGENUMS of the entry, or 0 when missing or on failure.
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

    /**
     * Parses VOLUMELIST into a volume set through ThridPartyHelper and attaches CHARGENUMS; null
     * when the text is empty or missing. Not wrapped in try, so a query failure reaches the
     * caller.
     */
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
        if (!StringUtil.isEmpty(volumeString)) {
            book = new ThridPartyBookVolumeSet();
            book.SetBookVolumLists((NBSBookVolumeSet) ThridPartyHelper
                    .parseDatas(volumeString, NBSBookVolumeSet.class));
            book.setNum(ret);
        }
        return book;
    }

    /**
     * Raw VOLUMELIST text; "" when there is no entry or the database is closed, and null when the
     * stored column is NULL.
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

    /**
     * Removes entries with this CNTINDEX; failures are swallowed.
     */
    public void DeleteBooklist(String cntIndex) {
        try {
            if (db == null || !db.isOpen()) {
                return;
            }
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
        // HEBOOKLIST mirrors the BookChargeList table but is keyed by BID and has its own _ID.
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

    /**
     * Same update-or-insert rules as InsertWoReaderColumBookList, keyed by BID in HEBOOKLIST.
     */
    public void InsertHeReaderColumBookList(String bid, String volumelist,
                                            int chargenums, String netBookId, boolean ischarge) {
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

    /**
     * True when an entry with this BID exists.
     */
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

    /**
     * HEBOOKLIST counterpart of GetBooklistJson, keyed by BID; not wrapped in try either.
     */
    @SuppressLint("NewApi")
    public ThridPartyBookVolumeSet GetHeBooklistJson(String bid) {
        int ret = 0;
        ThridPartyBookVolumeSet book = null;
        String volumeString = "";
        if (db == null || !db.isOpen())
            return book;
        String whereClause = "BID" + "=?";
        final String[] columns = new String[]{"VOLUMELIST", "CHARGENUMS"};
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
        // Compares each server mark's dput with the stored row of the same net book; books with no
        // stored row are skipped. Example: stored 100 and server 150 put the server mark in the
        // result; stored 150 and server 100 store 100.
        List<BookNetMark> needUpdatelist = new ArrayList<BookNetMark>();
        for (BookNetMark mark : marklist) {
            BookNetMark savemarklist = getBookNetMark(userId, mark.book_identity);
            if (savemarklist != null) {
                long oldtime = savemarklist.dput;
                // A stored dput of 0 was never set: the stored mark takes the server's moid, vct
                // and dput and is saved, and the book is not reported.
                if (oldtime == 0) {
                    savemarklist.moid = mark.moid;
                    savemarklist.vct = mark.vct;
                    savemarklist.dput = mark.dput;
                    saveSingleCloudReadHistory(userId, savemarklist, true);
                    continue;
                }
                // Server time is newer: the server mark is returned and the stored mark is saved
                // without writing dput, so the next check still sees the old time.
                if (mark.dput > oldtime) {
                    needUpdatelist.add(mark);
                    saveSingleCloudReadHistory(userId, savemarklist, false);
                } else {
                    // Otherwise the stored mark takes the server's values, including a smaller
                    // dput, and is saved with dput written.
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
        // Runs on a new thread: for each mark it clears the whole BOOKLIST table, deletes the
        // book's folder and single KOC file, and saves the mark with dput written. The callback
        // runs on that worker thread with a null argument.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String userid = ApplicationInfo.nbsApi.getUserName();
                for (BookNetMark mark : marklist) {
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
                    // Passing true writes dput for the saved mark.
                    saveSingleCloudReadHistory(userid, mark, true);
                }
                // Called on the worker thread, so UI work inside the callback must be posted to
                // the main thread.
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
        // For cprs 2 the download count is recomputed as in saveCloudReadHistory, capped by vct;
        // maxIndex 11 and vct 20 give 12. Without a KOC file the count is left as it is. Returns
        // false when anything throws, including a non-numeric vct.
        try {
            if (savemark != null && savemark.cprs == 2) {
                KOCHeader kocHead = KOCFileUtil.readKocHeader(
                        ApplicationInfo.nbsApi.getUserName(),
                        savemark.book_name, ""
                                + savemark.book_identity);
                if (kocHead != null) {
                    // Highest stored chapter index plus one is the number of chapters cached in
                    // the file.
                    int copyChapterNum = kocHead.maxIndex(Long.toString(savemark.book_identity)) + 1;
                    if (savemark.vct!=null){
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
            // shouldupload is passed as onlyUpData, so it decides whether dput is written for an
            // existing row.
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
