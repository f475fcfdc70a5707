package com.torsaza.framework.model.viewer;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

/**
 * 云书架上的一本线上书: 网络书号, 封面, 最后阅读位置, 更新信息, 第三方阅读器的书号; Url 是它在本地的阅读记录
 */
public class BookNetMark {
    public BookUrl Url = new BookUrl();

    /** 云书架记录号 */
    public long recodId = -1;
    /** 网络书号 */
    public long book_identity = -1;
    public String book_name;
    public String online_book_type;
    public String front_image_url;
    public String group_name;
    public int is_lock;

    // 最后阅读
    /** 最后阅读的章节序号(从 0 开始) */
    public String last_read_bookmark;
    public String last_read_time;
    public float last_read_percent;
    public long last_read_position;
    public String last_read_content;

    public String volume_update_time;
    public String timeStamp;
    /** 章节数 */
    public String vct;
    /** 当前章节序号 */
    public String oid;
    public long moid;
    public long cprs;
    public String es;
    public String isc;
    public String iswr;
    public String wrvd;
    public String uat;
    public String vn;
    public String vid;
    public String lvn;
    public long dput;
    public int downCount;
    /** 用户选择的阅读器, 0 为没有选择 */
    public int readeraccess;

    // 第三方阅读器
    public String woid;
    public String cwoid;
    public String cwochid;
    public String heid;
    public String cheid;

    /**
     * 由云书架的字段建立本地阅读记录 Url: 路径为当前用户缓存目录下的 "书名.kot" 加当前章节
     */
    public void creatBookUrl() {
        if (Url == null) {
            Url = new BookUrl();
        }
        Url.netBookId = book_identity;
        Url.netRecodId = recodId;
        Url.vct = vct;
        Url.cprs = cprs;
        Url.moid = moid;
        Url.lastReadDate = last_read_time;
        String userName = ApplicationInfo.nbsApi != null ? ApplicationInfo.nbsApi.getUserName() : null;
        if (book_name != null) {
            String filePath = StorageService.getOnlineCacheDir() + "/" + (userName == null ? "" : userName) + "/"
                    + book_name + ".kot";
            String chapter = oid;
            if (chapter == null && last_read_bookmark != null) {
                chapter = last_read_bookmark;
            }
            Url.url = chapter == null ? filePath : KJFileUrl.makePath(filePath, chapter);
        }
        BookmarkWithContent bmc = new BookmarkWithContent();
        bmc.txtPos = last_read_position;
        bmc.percent = last_read_percent;
        bmc.setContent(last_read_content);
        try {
            if (last_read_bookmark != null) {
                bmc.mChapterIndex = Long.parseLong(last_read_bookmark);
            }
        } catch (NumberFormatException e) {
            bmc.mChapterIndex = -1;
        }
        Url.lastReadBmc = bmc;
    }

    /**
     * 打开这本书用的书籍信息
     */
    public NBSBookInfo creatNBSBookInfo() {
        NBSBookInfo info = new NBSBookInfo();
        info.id = Long.toString(book_identity);
        info.name = book_name;
        info.coverUrl = front_image_url;
        info.cprs = (int) cprs;
        info.es = es;
        info.supportEntireDownload = "1".equals(iswr);
        info.wrvd = wrvd;
        info.woid = woid;
        info.cwoid = cwoid;
        info.cwochid = cwochid;
        info.heid = heid;
        info.cheid = cheid;
        try {
            info.volumeCount = vct == null ? 0 : Integer.parseInt(vct);
        } catch (NumberFormatException e) {
            info.volumeCount = 0;
        }
        info.itemTimestamp = volume_update_time;
        return info;
    }
}
