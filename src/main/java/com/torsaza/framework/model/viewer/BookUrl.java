package com.torsaza.framework.model.viewer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * URLS 表的一行: 打开过的一个文件(路径), 它的书, 最后阅读位置和时间; 云书架的书还有网络书号等
 */
public class BookUrl {
    /** lastReadDate 的格式 */
    public final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public long id = -1;
    public long bookId = -1;
    public String url;
    public String lastReadDate;
    public BookmarkWithContent lastReadBmc = new BookmarkWithContent();

    // 云书架
    public long netBookId = -1;
    public long netRecodId = -1;
    public boolean isUpdated = false;
    public boolean isNeedUpload = false;
    public boolean isCanOfflineRead = false;
    public String vct;
    public long cprs = 0;
    public long moid = 0;

    public BookUrl() {
    }

    public BookUrl(String url) {
        this.url = url;
    }

    /** 最后阅读时间设为现在 */
    public void initTime() {
        lastReadDate = formatter.format(new Date());
    }

    /** 已保存在数据库中 */
    public boolean isValid() {
        return id > 0;
    }

    @Override
    public String toString() {
        return "BookUrl[" + url + "]";
    }
}
