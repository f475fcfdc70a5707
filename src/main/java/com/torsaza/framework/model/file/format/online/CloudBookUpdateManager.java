/*
 * Adds a book to the user's cloud shelf, unless the book already has a net mark stored for that
 * user. getSimpleBookListDetails checks the id, the API and the storage service, then asks
 * ApplicationInfo.nbsApi for the book details asynchronously. Its callback hands an NBSBookInfo
 * result to addToCloudShelf, which builds an OnlineResource and a BookUrl and passes them to
 * SyncUtil.addCloudBook. When that call reports "1", the sync refresh flag is set and any open
 * shelf page is reloaded. All state lives in ApplicationInfo and StorageService statics, apart
 * from the lazily created singleton.
 */
package com.torsaza.framework.model.file.format.online;

import android.content.Context;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 把书加入云书架：取书的详情后加入，已在书架中的书不再加入。
 */
public class CloudBookUpdateManager {
    private static CloudBookUpdateManager instance;

    /**
     * The singleton is created on first use, and synchronized so that concurrent first calls
     * create only one instance.
     */
    public static synchronized CloudBookUpdateManager getInstance() {
        if (instance == null) {
            instance = new CloudBookUpdateManager();
        }
        return instance;
    }

    /**
     * 取书 bookId 的详情并加入云书架。
     */
    public void getSimpleBookListDetails(final Context context, String bookId) {
        if (bookId == null || ApplicationInfo.nbsApi == null || StorageService.instance() == null) {
            return;
        }
        // The trimmed id is used both for the shelf lookup and for the detail request, so " 123 "
        // and "123" count as the same book.
        final String id = bookId.trim();
        final String userName = ApplicationInfo.nbsApi.getUserName();
        if (StringUtil.isEmpty(id) || StringUtil.isEmpty(userName)) {
            return;
        }
        try {
            // The lookup needs a numeric id; an id such as "abc" makes parseLong throw, and the
            // method then returns without making any request.
            if (StorageService.instance().getBookNetMark(userName, Long.parseLong(id)) != null) {
                return;
            }
        } catch (NumberFormatException e) {
            return;
        }
        ApplicationInfo.nbsApi.getBookDetails(context, id, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                // Any other result, including null, is ignored, so nothing is added when the
                // detail request fails.
                if (result instanceof NBSBookInfo) {
                    addToCloudShelf(context, userName, (NBSBookInfo) result);
                }
            }
        }, null);
    }

    private void addToCloudShelf(Context context, String userName, NBSBookInfo info) {
        // The name is cleaned before it goes into the path, so a '/' in the title cannot create an
        // extra directory level.
        info.name = OnlineResourceFactory.checkBookName(info.name);
        OnlineResource res = OnlineResourceFactory.getOnlineResource(info);
        // 与书城收藏相同的路径：<在线缓存目录>/<用户>/<书名>.kot，章节序号 0
        String path = KJFileUrl.makePath(StorageService.getOnlineCacheDir() + "/" + userName + "/" + info.name + ".kot", "0");
        BookUrl bookUrl = new BookUrl(path);
        bookUrl.lastReadBmc = new BookmarkWithContent();
        bookUrl.initTime();
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object rtn) {
                if ("1".equals(rtn)) {
                    SyncUtil.getInstance().setIsNeedRefresh(true);
                    // 书架已打开时马上显示加入的书（书架从本地云书架表读取）
                    if (ApplicationInfo.nbookShelfPage != null) {
                        ApplicationInfo.nbookShelfPage.refreshShelf();
                    }
                }
            }
        };
        // cv, coid and rwy come from the fetched details, not from res, and go to the shelf entry
        // unchanged.
        SyncUtil.addCloudBook("cll", bookUrl, res, context, true, callback, info.cv, info.coid, info.rwy);
    }
}
