package com.torsaza.framework.os.android.ui.main.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.Book;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.util.Base64;
import com.torsaza.framework.os.android.util.StringUtil;
import java.util.List;

/**
 * 阅读器ApplicationContext的设置数据存储类
 */
public final class StorageService implements IViewerSettingDao {
	private SQLiteDatabase db;

	private void updateNetMarkAllColum(String owner, BookNetMark nm,
			boolean isMoreRecord, boolean updateContent) {
		if (StringUtil.isEmpty(owner)) {
			return;
		}
		long id = findByNetBookId(owner, nm.Url.netBookId);
		ContentValues values = new ContentValues();
		if (id < 0) {
			// 新纪录
			values.put("URLID", nm.Url.id);
			values.put("BOOKID", nm.Url.bookId);
			values.put("NETBOOKID", nm.Url.netBookId);
			values.put("USERID", owner);
			if (nm.Url.netRecodId > -1) {
				values.put("NETRECORDID", nm.Url.netRecodId);
			}
			values.put("VOLUMEUPDATETIME", nm.volume_update_time);

			// 设置封面地址
			if (!StringUtil.isEmpty(nm.front_image_url)) {
				values.put("IMAGEURL", nm.front_image_url);
			}

			values.put("ISLB", nm.Url.isUpdated ? 1 : 0);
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

			if (!isMoreRecord) {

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
		if (id > 0) {
			db.update("NETBOOKSHELF", values, "_ID=" + Long.toString(id),
					null);
		}
	}

	/**
	 * 是否卷组更新
	 */
	private boolean isVolumeUpate(String owner, BookNetMark nm) {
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

		if (oldVct < newVct) {
			nm.Url.isUpdated = true;
		} else {

			if (!StringUtil.isEmpty(nm.volume_update_time)) {
				if (!StringUtil.isEmpty(olderUptime)) {
					// 哪个大用哪个时间
					if (StringUtil.compactTime(olderUptime,
							nm.volume_update_time) < 0) {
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
			if (isMoreRecord) {
				bUrl.bookId = curUrlNet.bookId;
				if (bUrl.url.equalsIgnoreCase(curUrlNet.url)) {

					saveOrUpdateBookUrl(bUrl);
				}
			} else {
				if (StringUtil.compactTime(bUrl.lastReadDate,
						curUrlNet.lastReadDate) >= 0) {
					bUrl.bookId = curUrlNet.bookId;
					if (bUrl.url.equalsIgnoreCase(curUrlNet.url)) {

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
		BookUrl curUrl = findBookUrlByFullPath(bUrl.url);
		if (curUrl != null) {
			bUrl.id = curUrl.id; // 更新
			bUrl.bookId = curUrl.bookId; // 更新bookid
			if (bUrl.lastReadBmc != null && curUrl.lastReadBmc != null) {
				saveOrUpdateBookUrl(bUrl);
			}
		}
		if (bUrl.isValid()) {
			return true;
		}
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
		boolean b = false;

		if (StringUtil.isEmpty(owner)) {
			return false;
		}

		if (url == null) {
			return false;
		}

		try {
			if (db.isOpen()) {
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

	private BookUrl findBookUrlByFullPath(String fullpath) {
		if (fullpath != null) {
			fullpath = fullpath.replace("'", "''");
		}
		String s = "FULLPATH='" + fullpath + "'";
		return findBookUrlImpl(s);
	}

	private BookUrl findBookUrlById(long bookUrlId) {
		return bookUrlId <= 0 ? null : findBookUrlImpl("_ID=" + bookUrlId);
	}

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

	public int getDownCountFromURLByPath(String path) {
		int downCount = 0;
		BookUrl url = findBookUrlByFullPath(path);

		String userName = ApplicationInfo.nbsApi.getUserName();
		if (url != null && userName != null) {
			downCount = getBookDownCounts(userName, url.bookId);
		}

		return downCount;
	}

	public int getCopyrightFromURLByPath(String path) {
		int cprs = 0;
		BookUrl url = findBookUrlByFullPath(path);

		String userName = ApplicationInfo.nbsApi.getUserName();
		if (url != null && userName != null) {
			cprs = getBookCprs(userName, url.bookId);
		}

		return cprs;
	}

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

	private boolean saveOrUpdateBookUrl(BookUrl url) {
		if (url == null || !db.isOpen()) {
			return false;
		}
		String fullPathTemp = url.url;

		ContentValues values = new ContentValues();
		values.put("FULLPATH", fullPathTemp);
		values.put("BOOKID", url.bookId);
		values.put("LASTREADDATE", url.lastReadDate);
		values.put("LASTREADPOS", url.lastReadBmc.txtPos);
		values.put("LASTREADCONTENT", url.lastReadBmc.content.toString());
		values.put("READPERCENT", url.lastReadBmc.percent);
		if (!url.isValid()) {
			url.id = db.insert("URLS", "_ID", values);
		} else {
			db.update("URLS", values, "_ID=" + Long.toString(url.id), null);
		}
		return true;
	}

	private boolean clearChapters(long bookId) {
		if (bookId <= 0 || !db.isOpen()) {
			return false;
		}
		String s = "UPDATE URLS SET CHAPTERS = NULL WHERE _ID=" + bookId;
		db.execSQL(s);
		return true;
	}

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

	public boolean savePassword(String p) {
		try {
			db.delete("PWD", null, null);
			if (p != null && p.length() > 0) {
				ContentValues contentValues = new ContentValues();
				p = new String(Base64.encode(p.getBytes()));
				contentValues.put("PWD", p);
				db.insert("PWD", "PWD", contentValues);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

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

	private static final String[] TABLE_NETBOOKSHELF_URL_FLDS = {
			"_ID", "URLID", "BOOKID", "NETBOOKID", "NETRECORDID",
			"ISLB",// 0,1,2,3,4,5//ISLB为卷组更新标识
			"VCT", "CPRS", "MOID", "WOID", "HEID", "CHEID", "CWOID", "CWOCHID",// 6,7,8,9,10,11,12,13
			"READERACCESS", "dput"// 14,15

	};

	private static final String[] TABLE_URLS_FLDS = { "_ID",
			"BOOKID", "FULLPATH", "LASTREADDATE", "CHAPTERCREATEDATE",
			"LASTREADPOS", "LASTREADCONTENT", "READPERCENT", };

	private static final String[] TABLE_URLS_FLDS2 = { "_ID",
			"BOOKID", "FULLPATH", "LASTREADDATE", "CHAPTERCREATEDATE",
			"LASTREADPOS", "LASTREADCONTENT", "CHAPTERS", // blob
			"READPERCENT" };

	private static final String[] TABLE_PWD_FLDS = { "ID", "PWD",
			"UNAME", "NOUSE1", "NOUSE2", "NOUSE3" };

	private static final String[] TABLE_WN_FLDS = { "VERCODE", "VERACT",
			"NOUSE1", "NOUSE2", "NOUSE3" };
}
