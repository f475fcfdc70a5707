package com.torsaza.framework.model.file.format.txt;

import android.content.Context;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.OnlineBookDataReqUtil;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.BookCacheUtil;
import com.torsaza.framework.os.android.util.CacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线书（KOT）。路径为 "在线缓存目录/用户/书名.kot|章节序号"，每次打开一章：
 * 章节内容取自内存中的章节，没有时取自本机的章节缓存（.koc）。
 */
public class KJTextFileKot implements IKJTextFile {
    public static final String FORMAT_NAME = "KOT";

    private OnlineResource resource;
    private String filePath;
    private String userName;
    private int curIndex = -1;
    private char[] text;
    private String charsetName;

    @Override
    public synchronized boolean open(String path) {
        KJFileUrl url = KJFileUrl.parse(path);
        if (url == null || !url.isValid()) {
            return false;
        }
        String kotPath = url.getRealFilePath2();
        String bookName = FileInfo.getFileName(kotPath);
        String ext = FileInfo.getFileExeName(kotPath);
        if (bookName == null || ext == null || !FORMAT_NAME.equalsIgnoreCase(ext)) {
            return false;
        }
        bookName = bookName.substring(0, bookName.length() - ext.length() - 1);
        if (resource == null || !bookName.equals(resource.name)) {
            resource = findResource(bookName);
        }
        userName = FileInfo.getFileName(FileInfo.getFilePath(kotPath));

        int index = 0;
        if (url.isCompositeFile()) {
            try {
                index = Integer.parseInt(url.innerFilePath.trim());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        filePath = kotPath;
        if (!openInnerFile(index)) {
            filePath = null;
            return false;
        }
        return true;
    }

    /**
     * 书的信息：先看当前打开的书，再看云书架中同名的书和最近缓存的书，都不是时只知道书名。
     */
    private static OnlineResource findResource(String bookName) {
        NBSBookInfo info = BookInfoManager.getInstance().getCurrentBookInfo();
        if (info == null || info.name == null || !bookName.equals(OnlineResourceFactory.checkBookName(info.name))) {
            info = null;
            List<BookNetMark> marks = AppManager.getInstance().getCloudBookList();
            if (marks != null) {
                for (BookNetMark mark : marks) {
                    if (mark != null && mark.book_name != null
                            && bookName.equals(OnlineResourceFactory.checkBookName(mark.book_name))) {
                        info = mark.creatNBSBookInfo();
                        break;
                    }
                }
            }
            // 只缓存了章节的书（如外部链接打开的章节）：章节内容仍从本机缓存文件读
            OnlineResource cached = CacheManager.getInstance().getOnlineResouce();
            if (info == null && cached != null && bookName.equals(cached.name)) {
                info = OnlineResourceFactory.creatNBSBookInfo(cached);
            }
        }
        if (info != null) {
            OnlineResource res = OnlineResourceFactory.getOnlineResource(info);
            if (res != null) {
                return res;
            }
        }
        OnlineResource res = new OnlineResource();
        res.name = bookName;
        return res;
    }

    public synchronized boolean openInnerFile(int index) {
        if (resource == null || filePath == null || index < 0) {
            return false;
        }
        int count = resource.getItemCount();
        if (count > 0 && index >= count) {
            return false;
        }
        OnlineResourceItem item = resource.getItem(index);
        byte[] data = item != null ? item.getCache() : null;
        if (data == null) {
            // 打开书时的预载在缓存这一章，等它完成
            BookInfoManager.getInstance().awaitPreLoad(resource.id);
            Context context = ApplicationInfo.appContext;
            OnlineResourceItem cached = KOCFileUtil.readChapter(context, userName, resource.name, resource.id, index);
            if (cached == null) {
                return false;
            }
            // 收费书的缓存章节须仍在可阅读期内（已购买、会员期内或限时免费期内）
            if (resource.cprs == 1 && !BookCacheUtil.isOffChapter(context, cached)) {
                return false;
            }
            data = cached.getCache();
            if (data == null) {
                return false;
            }
            if (item == null || item.title == null) {
                resource.setItem(cached);
            } else {
                item.flag = cached.flag;
                item.dateTime = cached.dateTime;
                item.key = cached.key;
                item.setCache(data);
            }
        }
        charsetName = TextEncoding.getCharsetName(data, 0, data.length);
        text = TextEncoding.decode(data, 0, data.length, charsetName).toCharArray();
        curIndex = index;
        return true;
    }

    public OnlineResource getOnlineResource() {
        return resource;
    }

    @Override
    public synchronized long getLength() {
        return text == null ? 0 : text.length;
    }

    @Override
    public synchronized String getText(long pos, int len) {
        if (text == null || pos < 0 || pos >= text.length) {
            return "";
        }
        int count = (int) Math.min(len, text.length - pos);
        return new String(text, (int) pos, count);
    }

    @Override
    public boolean isCompositeFile() {
        return true;
    }

    /**
     * 全部章节，尚未取得的章节先从数据库补全，仍没有的以只有序号的章节代替。
     */
    @Override
    public synchronized List<InnerFileInfo> getInnerFiles() {
        if (resource == null) {
            return null;
        }
        int count = resource.getItemCount();
        List<InnerFileInfo> list = new ArrayList<InnerFileInfo>(count);
        for (int i = 0; i < count; i++) {
            list.add(getItem(i, true));
        }
        return list;
    }

    @Override
    public int getCurOpenInnerFileIndex() {
        return curIndex;
    }

    @Override
    public synchronized InnerFileInfo getCurOpenInnerFile() {
        return curIndex < 0 ? null : getItem(curIndex, true);
    }

    /**
     * 下一章，已是最后一章时为 null。
     */
    public synchronized InnerFileInfo getNextInnerFile() {
        if (resource == null || curIndex < 0 || curIndex + 1 >= resource.getItemCount()) {
            return null;
        }
        return getItem(curIndex + 1, false);
    }

    /**
     * 序号为 index 的章节，内存中没有时从数据库补全；仍没有时，placeholder 为 true 则返回只有序号的章节，否则为 null。
     */
    private OnlineResourceItem getItem(int index, boolean placeholder) {
        OnlineResourceItem item = resource.getItem(index);
        if (item == null && resource.id != null) {
            OnlineBookDataReqUtil.getInstance().queryResourceItemVolueFromDB(resource, index);
            item = resource.getItem(index);
        }
        if (item == null && placeholder) {
            item = new OnlineResourceItem();
            item.init(null, index, 0, null);
        }
        return item;
    }

    @Override
    public synchronized void close() {
        text = null;
        charsetName = null;
        filePath = null;
        curIndex = -1;
    }
}
