package com.torsaza.framework.os.android.ui.main.config;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;

/**
 * Holds the literal table and column names, directory paths and preference names this store relies
 * on. These strings are the names kept on disk, so changing a value makes later reads address a
 * different table, column or file than the one already stored.
 */
public final class StorageService implements IViewerSettingDao {

    /**
     * Each book folder begins with "/" and has no trailing slash. They are meant to be appended
     * directly to a storage root, and a file name needs its own separator.
     */
    public static final String IREADER_BOOKS_DIR = "/iReader/books";
    public static final String QQ_BOOKS_DIR = "/QQReader/Download/Books";
    public static final String ANYVIEW_BOOKS_DIR = "/Anyview/Books";
    public static final String MX_BOOKS_DIR = "/\u58a8\u9999\u641c\u4e66/Books";
    public static final String PANDA_BOOKS_DIR = "/91PandaReader";

    /**
     * Begins with "/" so it can be appended straight onto a data directory. PREFERENCES_PATH2
     * depends on this.
     */
    public static final String PREFERENCES_PATH = "/shared_prefs/kingreaderv3.xml";
    /**
     * Resolves to "/data/data/com.torsaza.framework/shared_prefs/kingreaderv3.xml", the
     * app-private data folder that Android names after the package. If the package name changes,
     * this path no longer points at the app's own preferences file.
     */
    public static final String PREFERENCES_PATH2 = "/data/data/com.torsaza.framework" + PREFERENCES_PATH;
    private static final String DATABASE_NAME = "kingSDK.db";
    /**
     * The schema version stored with the database. Any change to the tables below has to move
     * together with this number.
     */
    private static final int DATABASE_VERSION = 3;
    public static final String PREF_NAME = "kingSDK";

    private static final String TABLE_NAMES = "USERS";
    private static final String TABLE_FLD_ID = "_ID";
    private static final String TABLE_FLD_NAME = "NAME";
    private static final String TABLE_FLD_PASWD = "PASWD";
    private static final String TABLE_FLD_REM_PASWD = "REM_PASWD";
    private static final String TABLE_FLD_UPLOAD_ID = "book_id";
    public static final String STORE_VERSION = "store_version";
    private static final String SETTING_PREF_VERSION = "bookstore_version";


    private static final String TABLE_UPLOAD_BOOK = "upload_book";
    private static final String TABLE_FLD_UPLOAD_CHANNEL = "book_channel";
    private static final String TABLE_FLD_UPLOAD_NAME = "book_name";
    private static final String TABLE_FLD_UPLOAD_AUTHOR = "book_author";
    private static final String TABLE_FLD_UPLOAD_DATE = "book_readtime";
    private static final String TABLE_FLD_UPLOAD_PROGRESS = "book_progress";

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
     */
    private static final String[] TABLE_BOOKS_FLDS = {TABLE_FLD_ID, "BOOKPATH", "LASTURLID"};
    /**
     * Adds FACEBOOK3 at position 3 after the three columns of TABLE_BOOKS_FLDS. Positions 0 to 2
     * stay the same in both arrays, so readers of the shorter projection are not shifted.
     */
    private static final String[] TABLE_BOOKS_FLDS2 = {TABLE_FLD_ID, "BOOKPATH", "LASTURLID", "FACEBOOK3"};
    private static final String TABLE_BOOKS = "BOOKS";
    private static final String TABLE_BOOKS_FLD_ID = "_ID";
    private static final String TABLE_BOOKS_FLD_BOOKPATH = "BOOKPATH";
    private static final String TABLE_BOOKS_FLD_LASTURL_ID = "LASTURLID";
    private static final String TABLE_BOOKS_FLD_FACEBOOK = "FACEBOOK";
    /**
     * The constant is named FACEBOOK2 but holds the column name FACEBOOK3. Queries use the string
     * value.
     */
    private static final String TABLE_BOOKS_FLD_FACEBOOK2 = "FACEBOOK3";
    /**
     * Lists every FENGTUI column with _ID first, in the same order as the constants below.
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
    /**
     * The stored name is the lower-case "dput". It is the last entry in both shelf projections.
     */
    private static final String TABLE_NETBOOKSHELF_FLD_UPDATE_TIME = "dput";

    /**
     * Lists 30 columns and leaves out both _ID and ES. The order here is the order of the result
     * columns, so inserting a name shifts every later position. CPRS through READERACCESS are
     * written as literals with no constant.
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
     */
    private static final String[] TABLE_NETBOOKSHELF_URL_FLDS = {TABLE_FLD_ID, TABLE_NETBOOKSHELF_FLD_URLID, 
            TABLE_NETBOOKSHELF_FLD_BOOKID, TABLE_NETBOOKSHELF_FLD_NETBOOKID, TABLE_NETBOOKSHELF_FLD_NETRECORDID, TABLE_NETBOOKSHELF_FLD_ISLB,
            TABLE_NETBOOKSHELF_FLD_VCT, "CPRS", "MOID", "WOID",
            "HEID", "CHEID", "CWOID", "CWOCHID",
            "READERACCESS", TABLE_NETBOOKSHELF_FLD_UPDATE_TIME};
    /**
     * These one-column projections let a caller read a single field without fetching the whole
     * shelf row.
     */
    private static final String[] TABLE_NETBOOKSHELF_ES_FLD = {TABLE_NETBOOKSHELF_FLD_ES};
    private static final String[] TABLE_NETBOOKSHELF_CPRS_FLD = {"CPRS"};
    private static final String[] TABLE_NETBOOKSHELF_DOWNCOUNT_FLD = {TABLE_NETBOOKSHELF_FLD_DOWNCOUNT};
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
     */
    private static final String[] TABLE_URLS_FLDS = {TABLE_FLD_ID, TABLE_URLS_FLD_BOOK_ID, TABLE_URLS_FLD_FULLPATH,
            TABLE_URLS_FLD_READDATE, TABLE_URLS_FLD_CHAPTERCREATDATE, TABLE_URLS_FLD_READPOS, TABLE_URLS_FLD_READCONTENT,
            TABLE_URLS_FLD_PERCENT};
    /**
     * Same as TABLE_URLS_FLDS but with CHAPTERS inserted before READPERCENT. READPERCENT is
     * therefore position 7 in the first array and position 8 here. Code that reads results by
     * position must use the offsets that match the array it queried with.
     */
    private static final String[] TABLE_URLS_FLDS2 = {TABLE_FLD_ID, TABLE_URLS_FLD_BOOK_ID, TABLE_URLS_FLD_FULLPATH,
            TABLE_URLS_FLD_READDATE, TABLE_URLS_FLD_CHAPTERCREATDATE, TABLE_URLS_FLD_READPOS, TABLE_URLS_FLD_READCONTENT,
            TABLE_URLS_FLD_CHAPTERS, TABLE_URLS_FLD_PERCENT};
    private static final String TABLE_PWD = "PWD";
    private static final String TABLE_PWD_ID = "ID";
    private static final String TABLE_PWD_PWD = "PWD";
    private static final String TABLE_PWD_USER_NAME = "UNAME";
    private static final String TABLE_PWD_NOUSE1 = "NOUSE1";
    private static final String TABLE_PWD_NOUSE2 = "NOUSE2";
    private static final String TABLE_PWD_NOUSE3 = "NOUSE3";
    private static final String[] TABLE_PWD_FLDS = {TABLE_PWD_ID, TABLE_PWD_PWD, TABLE_PWD_USER_NAME, TABLE_PWD_NOUSE1,
            TABLE_PWD_NOUSE2, TABLE_PWD_NOUSE3};
    private static final String TABLE_WN = "WHATNEW";
    private static final String TABLE_WN_VER_CODE = "VERCODE";
    private static final String TABLE_WN_VER_ACT = "VERACT";
    private static final String TABLE_WN_NOUSE1 = "NOUSE1";
    private static final String TABLE_WN_NOUSE2 = "NOUSE2";
    private static final String TABLE_WN_NOUSE3 = "NOUSE3";
    private static final String[] TABLE_WN_FLDS = {TABLE_WN_VER_CODE, TABLE_WN_VER_ACT, TABLE_WN_NOUSE1, TABLE_WN_NOUSE2,
            TABLE_WN_NOUSE3};

    private static final String TABLE_CM = "CLOUNDMSG";
    private static final String TABLE_CM_ID = "ID";
    private static final String TABLE_CM_DATA = "DATA";
    private static final String TABLE_CM_READED = "READED";
    private static final String TABLE_CM_LASTTIME = "LASTTIME";
    private static final String TABLE_CM_NOUSE1 = "NOUSE1";
    private static final String TABLE_CM_NOUSE2 = "NOUSE2";
    private static final String TABLE_CM_NOUSE3 = "NOUSE3";
    private static final String TABLE_CM_NOUSE4 = "NOUSE4";
    private static final String[] TABLE_CM_FLDS = {TABLE_CM_ID, TABLE_CM_DATA, TABLE_CM_READED, TABLE_CM_LASTTIME,
            TABLE_CM_NOUSE1, TABLE_CM_NOUSE2, TABLE_CM_NOUSE3, TABLE_CM_NOUSE4};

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
     * UIC, UTK and LMODE are placed before the three NOUSE columns, so results follow this order
     * and not the declaration order above.
     */
    private static final String[] TABLE_NBS_FLDS = {TABLE_NBS_DEVICE_ID, TABLE_NBS_USER_NAME, TABLE_NBS_USER_PWD,
            TABLE_NBS_USER_ICON, TABLE_NBS_USER_TOKEN, TABLE_NBS_LOGIN_MODE, TABLE_NBS_NOUSE1, TABLE_NBS_NOUSE2,
            TABLE_NBS_NOUSE3};
    private static final String TABLE_BATCH_DOWN_COUNT = "batch_download_count";
    /**
     * Lower-case "_id" refers to the same identifier as "_ID" because SQLite matches column names
     * without regard to case.
     */
    private static final String TABLE_BD_FLD_ID = "_id";
    private static final String TABLE_BD_FLD_USER = "user_name";
    private static final String TABLE_BD_FLD_BOOK = "book_id";
    private static final String TABLE_BD_FLD_NUM = "vcount";
    private static final String TABLE_BD_FLD_RM = "isremember";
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
   
    private static final String[] TABLE_USER_PROFILE_FLDS = {TABLE_USER_PROFILE_FLD_USER_NAME, TABLE_USER_PROFILE_FLD_AVATAR, TABLE_USER_PROFILE_FLD_JSON_DATA,
            TABLE_USER_PROFILE_NOUSE1,
            TABLE_USER_PROFILE_NOUSE2, TABLE_USER_PROFILE_NOUSE3, TABLE_USER_PROFILE_NOUSE4, TABLE_USER_PROFILE_NOUSE5, TABLE_USER_PROFILE_ULVR,
            TABLE_USER_PROFILE_ULVE};

    /**
     * 注释表常量
     */
    private static final String TABLE_ANNOTATION = "ANNOTATION";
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
     * The order differs from the declarations: CONTENT comes after BKC and TC, and _ID is not
     * included. Positional readers depend on this order, not on the order the constants are
     * declared.
     */
    private static final String[] TABLE_ANNOTATION_FLDS = {TABLE_ANNOTATION_FLD_BOOKID, TABLE_ANNOTATION_FLD_URL_ID,
            TABLE_ANNOTATION_FLD_BEGIN_POS, TABLE_ANNOTATION_FLD_END_POS, TABLE_ANNOTATION_FLD_BKC,
            TABLE_ANNOTATION_FLD_TC, TABLE_ANNOTATION_FLD_CONTENT, TABLE_ANNOTATION_FLD_CREATEDATE };

    /**
     * 书签表常量
     */
    private static final String TABLE_BOOKMARK = "BOOKMARK2";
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
     */
    private static final String[] TABLE_BOOKMARK_FLDS = {TABLE_BOOKMARK_FLD_BOOKID, TABLE_BOOKMARK_FLD_URL_ID,
            TABLE_BOOKMARK_FLD_POS, TABLE_BOOKMARK_FLD_TIME, TABLE_BOOKMARK_FLD_CONTENT, "CHAPTERINDEX",
            "CHPATERNAME" };

    /**
     * Used as a projection, this returns one aggregate value, the row count, rather than a stored
     * column.
     */
    private static final String[] TABLE_BOOKMARK_COUNT_FLDS = {"COUNT(*)" };

    private static final String TABLE_HISTORY = "HISTORY";
    private static final String TABLE_HISTORY_FLD_ID = "_ID";
    private static final String TABLE_HISTORY_FLD_BOOKID = "BOOKID";
    private static final String TABLE_HISTORY_FLD_URLID = "URLID";
    private static final String[] TABLE_HISTORY_FLDS = {TABLE_HISTORY_FLD_ID, TABLE_HISTORY_FLD_URLID,
            TABLE_HISTORY_FLD_BOOKID };

    private static final String TABLE_SOFTWARE = "SOFTWARE";
    private static final String SOFTWARE_TASKS_FLD_ID = "_ID";
    private static final String SOFTWARE_TASKS_FLD_VER = "SOFT_VER";
    private static final String SOFTWARE_TASKS_FLD_CONTENT = "SOFT_CONTENT";
    private static final String[] TABLE_SOFTWARE_FLDS = {SOFTWARE_TASKS_FLD_ID, SOFTWARE_TASKS_FLD_VER,
            SOFTWARE_TASKS_FLD_CONTENT };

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

    /**
     * This field is not final, so other code can reassign it. Until then it holds "/".
     */
    public static String USER_BOOKSHELF_DIR = "/";

    /**
     * These directory paths start as null, and anything that reads one before it is assigned gets
     * null.
     */
    private static String appDownDir;
    private static String appShelfDir;
    private static String appFontsDir;
    private static String appBackDir;
    private static String appCoverDir;
    private static String appCacheDir;
    private static String appRootDir;
    private static String appOnlineCacheDir;
    /**
     * The single static instance reference starts as null.
     */
    private static StorageService MANAGER = null;

}
