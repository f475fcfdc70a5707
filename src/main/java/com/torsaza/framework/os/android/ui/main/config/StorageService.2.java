package com.torsaza.framework.os.android.ui.main.config;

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
import com.torsaza.framework.model.viewer.Book;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Process-wide holder of the single kingSDK.db connection and the kingSDK preferences, plus static
 * helpers that build paths under the app's folder on external storage.
 */
public final class StorageService implements IViewerSettingDao
{
	/**
	 * Column order matches the indices read in findBookImpl: 0 id, 1 path, 2 last url id.
	 */
	private final static String [] 	TABLE_BOOKS_FLDS		= new String [] {"_ID", "BOOKPATH", "LASTURLID"};
	/**
	 * Index 3 is FACEBOOK3, which getFaceBookImpl reads with getBlob(3). The FACEBOOK column made
	 * in createBookTable is not read here.
	 */
	private final static String []	TABLE_BOOKS_FLDS2		= new String [] {"_ID", "BOOKPATH", "LASTURLID", "FACEBOOK3"};

	/**
	 * renameBook reads index 0 (_ID) and index 2 (FULLPATH).
	 */
	private final static String [] 	TABLE_URLS_FLDS			= new String [] {"_ID", "BOOKID", "FULLPATH", "LASTREADDATE", 
																			"CHAPTERCREATEDATE", "LASTREADPOS", "LASTREADCONTENT", "READPERCENT"};

	/**
	 * Also used by tableIsExist to count sqlite_master rows.
	 */
	private final static String [] 	TABLE_BOOKMARK_COUNT_FLDS	= new String []{"COUNT(*)"};	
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
	
	private final static String [] TABLE_UPLOAD_FLDS	= new String [] {"book_id", "book_name", "book_progress", "book_readtime", "book_author", "book_channel"};
	private final static String [] TABLE_BD_FLDS		= new String [] {"_id", "user_name", "book_id", "vcount", "isremember"};
	private final static String[] TABLE_BOUGHT_VOLUMS_FLDS = new String[]{"CHAPTER", "BOOKID", "VOLUMENAME", "FILEEXT", "WORDS", "SIZE", "DOWNLOADTYPE",
																"VOLUMEID", "PURCHASETYPE", "HASPAY"};
	
	private SQLiteDatabase 		db;
	private Context 			context;
	private SharedPreferences 	sp;
	private SharedPreferences.Editor	spe;
	int							lastIndex = 0;
	
	private static StorageService MANAGER = null;
	
	public static StorageService instance()
	{
		return MANAGER;
	}
	
	public static StorageService startService(Context context)
	{
		// The first non-null context creates the instance and later calls return it unchanged. A
		// null context with no instance returns null.
		if ((MANAGER == null) && (context != null))
		{
			MANAGER = new StorageService(context);
		}

		return instance();
	}

	public static void stopService()
	{
		if (instance() != null)
		{
			instance().close();
			MANAGER = null;
		}
	}
	
	public static boolean existDatabase(Context context)
	{
		// Any failure counts as "exists", so callers never take a failed lookup as a missing
		// database.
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
	
	protected StorageService(Context context)
	{
		this.context = context;
		sp = this.context.getSharedPreferences("kingSDK", Context.MODE_PRIVATE);

		this.context = context;
		sp = this.context.getSharedPreferences("kingSDK", Context.MODE_PRIVATE);
		reopenDatabase(); 
	}

	@Override
	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}
	
	public void close()
	{
		// Context and preferences are dropped only when the database was open.
		if (db != null && db.isOpen())
		{
			db.close();
	
			db = null;
			context = null;
			sp = null;
		}
	}

	protected void reopenDatabase() 
	{
		try
		{
			if ((db != null) && db.isOpen()) 
			{
				db.close();
			}

			// Errors here are only printed, so db can be null or closed afterwards. The finders
			// check for that before querying.
			db = context.openOrCreateDatabase("kingSDK.db", Context.MODE_PRIVATE, null);
			createTable();
			// Runs after createTable because the ALTERs below need BOOKMARK2 to exist already.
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

	protected void updateDatabase()
	{
		int ver = db.getVersion();
		// The version is written before the ALTER statements run. If one of them throws,
		// reopenDatabase catches it, the version stays at 3, and these steps are not tried again.
		if (ver < 3)
		{
			db.setVersion(3);
			if (ver < 2)
			{
				db.delete("NETBOOKSHELF", null, null);
			}
			
			db.execSQL("ALTER TABLE BOOKMARK2 ADD COLUMN CHAPTERINDEX LONG");
			db.execSQL("ALTER TABLE BOOKMARK2 ADD COLUMN CHPATERNAME TEXT");
			db.execSQL("ALTER TABLE BOOKMARK2 ADD COLUMN NETBOOKID LONG");
		}
	}

	private static String getPrefPath(Context context)
	{
		String preferenceFile = null;
		try
		{
			String dataDir = context.getApplicationInfo().dataDir;
			// Falls back to a fixed path when dataDir is null or reading it throws.
			preferenceFile = (dataDir == null) ?
					"/data/data/com.torsaza.framework/shared_prefs/kingreaderv3.xml" : dataDir + "/shared_prefs/kingreaderv3.xml";
		}
		catch (Error e)
		{
			preferenceFile = "/data/data/com.torsaza.framework/shared_prefs/kingreaderv3.xml";
		}
		catch (Exception e)
		{
			preferenceFile = "/data/data/com.torsaza.framework/shared_prefs/kingreaderv3.xml";
		}

		return preferenceFile;
	}

	public static void backup(Context context) throws Exception
	{
		String destFileName = context.getDatabasePath("kingSDK.db").getAbsolutePath();
		// appBackDir is set only by initAppRootDir. Until that runs, the target path begins with
		// the text null.
		if (!FileSystem.copyFile(destFileName, appBackDir + "/kingSDK.db", false))
		{
			Log.e("", "Backup database:kingSDK.db failed");
		}

		destFileName = getPrefPath(context);
		// The preference file is stored in the backup folder as kingSDK.xml and restored from that
		// name.
		if (!FileSystem.copyFile(destFileName, appBackDir + "/kingSDK.xml", false))
		{
			Log.e("", "Backup database:kingSDK.db failed");
		}
	}

	public static void restore(Context context) throws Exception
	{
		String destFileName = context.getDatabasePath("kingSDK.db").getAbsolutePath();
		String destFileNameOfXML = getPrefPath(context);
		// The XML copy runs only if the database copy succeeded. A failed XML copy still leaves
		// the database file replaced.
		if (!FileSystem.copyFile(appBackDir + "/kingSDK.db", destFileName, false)
				|| !FileSystem.copyFile(appBackDir + "/kingSDK.xml", destFileNameOfXML, false))
		{
			throw new Exception(context.getString(R.string.err_restore_not_found_bkdir));	
		}

		// 重新打开数据库
		if (instance() != null)
		{
			// Reopens the live instance so it reads the restored file, not the old handle.
			instance().reopenDatabase();
		}
	}

	public static boolean isSdCardExist()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private static String appRootDir		= null;

	static private String appBackDir		= null;
	static private String appFontsDir		= null;
	static private String appDownDir		= null;
	static private String appShelfDir		= null;
	static private String appCoverDir		= null;
	static private String appCacheDir		= null;
	static private String appOnlineCacheDir = null;

	public static String getAppRootDir()
	{
		if (appRootDir == null)
		{
			// getSDCardDir returns null when external storage is unavailable. The suffixed getters
			// then cache paths that begin with the text null.
			appRootDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName());
		}

		return appRootDir;
	}

	public static String getAppFontDir()
	{
		if (appFontsDir == null)
		{
			appFontsDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/Fonts";
		}

		return appFontsDir;
	}
	
	public static String getBookShelfDir()
	{
		if (appShelfDir == null)
		{
			appShelfDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/BookShelf";
		}
		
		return appShelfDir;
	}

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

	public static String getCoverfDir()
	{
		if (appCoverDir == null)
		{
			appCoverDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/Covers";
		}

		return appCoverDir;
	}

	public static String getCacheDir()
	{
		if (appCacheDir == null)
		{
			appCacheDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/.Cache";
		}

		return appCacheDir;
	}

	public static String getAppDownloadDir()
	{
		if (appDownDir == null)
		{
			appDownDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/Downloads";
		}

		return appDownDir;
	}

	public static String getOnlineCacheDir()
	{
		if (appOnlineCacheDir == null)
		{
			appOnlineCacheDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName()) + "/.Online";
		}

		return appOnlineCacheDir;
	}

	public static String getOnlineSingleChapterCacheDir(Context ctx, String bookId, String volumeId)
	{
		// Relies on appOnlineCacheDir having been set by getOnlineCacheDir,
		// getFullChapterKocFilePath or initAppRootDir.
		return appOnlineCacheDir + "/" + bookId + "/" + volumeId;
	}

	public static String getFullChapterKocFilePath(String bookId, String volumeId)
	{
		// With bookId 12 and volumeId 7 the result is <online>/12/7.koc.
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
	 * Only the directory is created. The returned file path may not exist yet.
	 */
	public static String assureSingleChapterKocPath(String bookId, String volumeId, int kocIndex)
	{
		String strPath = getSingleChapterKocDirectory(bookId, volumeId);
		if(!FileSystem.dirIsExist(strPath))
			FileSystem.createDir(strPath);
		
		return getSingleChapterKocFilePath(bookId, volumeId, kocIndex);
	}

	public static String getSingleChapterKocDirectory(String bookId, String volumeId)
	{
		// Uses appOnlineCacheDir without initialising it. The trailing slash gives <online>/12/7/.
		StringBuilder builder = new StringBuilder(appOnlineCacheDir);
		builder.append("/");
		builder.append(bookId);
		builder.append("/");
		builder.append(volumeId);
		builder.append("/");
		
		return builder.toString();
	}
	
	public static String getSingleChapterKocFilePath(String bookId, String volumeId, int kocIndex)
	{
		// With bookId 12, volumeId 7 and kocIndex 3 the result is <online>/12/7/7_3.koc.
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
	
	public static void initAppRootDir() throws Exception
	{
		appRootDir = getSDCardDir("/" + ApplicationInfo.getAppPackageName());
		// The root is created first because every other folder lives inside it.
		if (!FileSystem.dirIsExist(appRootDir))
		{
			FileSystem.createDir(appRootDir);
		}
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

	private final String WOBOOK = "WOBOOK";
	
	/**
	 * The value is "WOBOOKLIST".
	 */
	public String BookChargeList = WOBOOK + "LIST";
	
	private final String HEBOOKLIST = "HEBOOKLIST";
	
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

			cursor = db.query("sqlite_master", TABLE_BOOKMARK_COUNT_FLDS, whereClause.toString(), null, null, null, null);
			cursor.moveToFirst();
			// COUNT(*) always returns one row; a value of 1 means the table exists. The name is
			// inserted as-is between quotes.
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
			removeTasks(8);
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	public void compressDB()
	{
		try
		{
			// VACUUM rebuilds the whole file and cannot run inside an open transaction. Failures
			// are ignored.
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
		builder.append("FACEBOOK BLOB NULL").append(");");

		try
		{
			db.execSQL(builder.toString());
			// Two rows with the same BOOKPATH are rejected, so a second insert of one path fails
			// (insert returns -1).
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IX_BOOKPATH ON BOOKS(BOOKPATH);");

			bFlag = true;
		}
		catch (Exception e)
		{
			// If the CREATE fails, the FACEBOOK3 ALTER is skipped and false is returned.
			return bFlag;
		}

		try
		{
			// This runs on every open. On a table that already has FACEBOOK3, SQLite rejects the
			// duplicate column and the exception is ignored, so the column is added only once.
			db.execSQL("ALTER TABLE BOOKS ADD COLUMN FACEBOOK3 BLOB NULL");
		}
		catch (Exception e)
		{
		}

		return bFlag;
	}

	public Book findBookByPath(final String strPath)
	{
		// Single quotes are doubled for the SQL literal, so O'Neil becomes BOOKPATH='O''Neil'. A
		// null path appends the text null, giving BOOKPATH='null'.
		String strNewPath = strPath == null ? strPath : strPath.replace("'", "\'\'");
		StringBuffer buffer = new StringBuffer();
		buffer.append("BOOKPATH=");
		buffer.append("'").append(strNewPath).append("'");

		return findBookImpl(buffer.toString());
	}

	public Book findBookById(long lId)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("_ID=").append(lId);

		// Ids of 0 or below return null without querying.
		return lId > 0 ? findBookImpl(buffer.toString()) : null;
	}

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
			
			ArrayList<BookUrl> list = new ArrayList<BookUrl>();
			Cursor cursor = db.query("URLS", TABLE_URLS_FLDS,
					"BOOKID=" + book.id, null, null, null, null);
			
			cursor.moveToFirst();
			
			// Cleared so that only FULLPATH, not BOOKPATH, is written to URLS.
			values.clear();
			while(!cursor.isAfterLast())
			{
				BookUrl url = new BookUrl();
				url.url = cursor.getString(2);
				url.id = cursor.getLong(0);
				
				if (url.url != null)
				{
					// Every occurrence is replaced, e.g. /a/x.txt#3 becomes /b/y.txt#3 when
					// renaming /a/x.txt to /b/y.txt.
					url.url = url.url.replace(oldName, newName);
					list.add(url);
				}
				
				cursor.moveToNext();
			}
			cursor.close();
			
			for (int i = 0; i < list.size(); i++)
			{
				BookUrl url = list.get(i);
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

	private boolean saveOrUpdateBook(Book book)
	{
		boolean bFlag = false;
		if (book != null && db.isOpen())
		{
			ContentValues values = new ContentValues();
			values.put("BOOKPATH", book.path);
			values.put("LASTURLID", book.lastUrlId);

			// Insert versus update depends on book.isValid(). On insert, book.id takes the new row
			// id, or -1 if the insert failed.
			if (!book.isValid())
			{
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

	public void deleteBookById(long lId)
	{
		if (lId > 0 && db.isOpen())
		{
			db.delete("HISTORY", "BOOKID=" + lId, null);			
			db.delete("BOOKMARK2", "BOOKID=" + lId, null);
			db.delete("URLS", "BOOKID=" + lId, null);
			db.delete("ANNOTATION", "_ID=" + lId, null);
			db.delete("BOOKS", "_ID=" + lId, null);
			db.delete("BOOKLIST", "BOOKID=" + lId, null);
		}
	}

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
	
	public void deleteUnuseBookInfosInDb()
	{
		String[] strs = {"BOOKMARK2", "URLS", "ANNOTATION", "BOOKS"};
		String[] strs2 = { "BOOKID", "BOOKID", "_ID", "_ID" };
		
		try
		{
			for(int i=0;i<strs.length;i++)
			{
				// %2$s is used twice. For BOOKMARK2 this gives: delete from BOOKMARK2 where BOOKID
				// not in (select BOOKID from HISTORY) and BOOKID not in (select BOOKID from
				// NETBOOKSHELF).
				String execSql = String.format("delete from %1$s where %2$s not in (select BOOKID from HISTORY) and %2$s not in (select BOOKID from NETBOOKSHELF)", strs[i], strs2[i]);
				db.execSQL(execSql);
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}   

	public Bitmap getFaceBook(long lBookId)
	{
		Bitmap bmp = null;
		byte[] buf = getFaceBookImpl(lBookId);

		if (buf != null)
		{
			try
			{
				// Undecodable data gives a null bitmap instead of an exception.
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

	public boolean hasFaceBook(long lBookId)
	{
		return getFaceBookImpl(lBookId) != null;
	}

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

			// A row whose FACEBOOK3 is NULL also yields null, so hasFaceBook is false for it.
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
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				buf = stream.toByteArray();
				stream.close();
			}

			// A null bitmap writes NULL and clears the cover. The result is true only when a row
			// with this id exists.
			values.put("FACEBOOK3", buf);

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
	
}
