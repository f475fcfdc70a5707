/*
 * Keeps the user's cloud bookshelf in step with the server through one shared instance. sync sets
 * isSyncing under the lock, fetches the shelf, and onShelfLoaded saves the books that have no new
 * chapters to local storage. It then uploads them and fetches once more with force set, clears the
 * flags, and calls the listener outside the lock. The static addCloudBook methods build a
 * BookNetMark from an online book and its reading record. They either register it on the server
 * first or save it locally with an upload flag, and then report "1", "0" or a failure to the
 * callback.
 */
package com.torsaza.framework.os.android.net.util;

import android.app.Activity;
import android.content.Context;

import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 云书架同步。sync 从服务器取回用户的云书架（NBSApi.SyscCloudBookShelf），存入本地云书架表，
 * 本地阅读进度较新的书上传（NBSApi.upLoadCloudBook）后再取一次，
 * 把有新章节的书交给监听者确认，再通知书架刷新。addCloudBook 把一本在线书加入云书架：
 * 需要上传时先加到服务器（NBSApi.addCloudBookShelf），成功后再存到本地；否则只存本地并标记待上传。
 * 加入成功时回调收到 "1"，服务器未给出书架记录号时收到 "0"。
 */
public class SyncUtil {

    /** 同步结果的监听者（书架） */
    public interface OnSyscRefresh {
        /** 云书架已更新，书架需要刷新 */
        void onRefresh();

        /** 这些书有新章节，请用户确认是否更新 */
        void showUpdateDialog(List<BookNetMark> books);
    }

    /**
     * Created lazily by getInstance, so every caller shares one sync state and listener.
     */
    private static SyncUtil instance;

    private OnSyscRefresh refreshListener;
    /** 下次同步必须重新从服务器取 */
    private boolean isNeedRefresh = true;
    /**
     * Set while a fetch is in progress, so a second sync call returns at once instead of running
     * in parallel.
     */
    private boolean isSyncing;
    /** 最近一次同步成功的用户 */
    private String syncedUser;
    /** 这次同步是上传进度后的再取，不再上传 */
    private boolean afterUpload;

    private SyncUtil() {
    }

    /**
     * Synchronized, so two threads calling at the same time still get one instance.
     */
    public static synchronized SyncUtil getInstance() {
        if (instance == null) {
            instance = new SyncUtil();
        }
        return instance;
    }

    public synchronized void setIsNeedRefresh(boolean isNeedRefresh) {
        this.isNeedRefresh = isNeedRefresh;
    }

    public synchronized void setOnRefreshListener(OnSyscRefresh listener) {
        this.refreshListener = listener;
    }

    /**
     * 本地云书架表已清空（例如还原备份后）：忘记上次同步的结果，下次同步重新取全部云书架。
     */
    public synchronized void setSyncReady() {
        // Clearing syncedUser makes the next sync fetch again, even for the same user. Resetting
        // isSyncing also drops any sync still marked as running.
        syncedUser = null;
        isNeedRefresh = true;
        isSyncing = false;
    }

    /**
     * 同步 userName 的云书架。force 为 false 时，只有标记了需要刷新或换了用户才向服务器取；
     * isFlash 为 true 时同步后通知书架刷新。同一时间只进行一次同步。
     */
    public void sync(final Activity activity, final String userName, boolean force, final boolean isFlash) {
        final NBSApi api = ApplicationInfo.nbsApi;
        // Nothing happens, and no flag changes, without an activity, an API, a user name or a
        // login.
        if (activity == null || api == null || StringUtil.isEmpty(userName) || !api.isLogin()) {
            return;
        }
        synchronized (this) {
            if (isSyncing) {
                return;
            }
            // For example, a second non-forced sync for the same user after a success only
            // triggers a refresh, if isFlash is set, and makes no request.
            if (!force && !isNeedRefresh && userName.equals(syncedUser)) {
                if (isFlash && refreshListener != null) {
                    refreshListener.onRefresh();
                }
                return;
            }
            // The flag is claimed inside the same lock as the check, so only one caller can start
            // the fetch.
            isSyncing = true;
        }
        boolean started = api.SyscCloudBookShelf(activity, new NBSApiCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onFinished(Object result) {
                // A reply that is not a List is handled as an empty shelf, so the save and refresh
                // steps still run.
                List<BookNetMark> marks = result instanceof List ? (List<BookNetMark>) result
                        : new ArrayList<BookNetMark>();
                onShelfLoaded(activity, userName, marks, isFlash);
            }

            @Override
            public void onFailed(NBSError err) {
                // Clearing the flag on failure lets a later call try again. The cached user and
                // the refresh flag are left unchanged.
                synchronized (SyncUtil.this) {
                    isSyncing = false;
                }
            }
        }, null, 0, 0);
        // If the API did not start the request, no callback will clear the flag, so it is cleared
        // here.
        if (!started) {
            synchronized (this) {
                isSyncing = false;
            }
        }
    }

    private void onShelfLoaded(final Activity activity, final String userName, List<BookNetMark> marks,
            final boolean isFlash) {
        List<BookNetMark> updates = new ArrayList<BookNetMark>();
        StorageService sto = StorageService.instance();
        if (sto != null) {
            // 先比较章节更新时间，有新章节的书保留本地旧记录，等用户确认更新后再保存
            updates = sto.checkNeedUpdateChapters(userName, marks);
            // removeAll relies on BookNetMark equality to drop the books that wait for the user's
            // confirmation.
            List<BookNetMark> toSave = new ArrayList<BookNetMark>(marks);
            toSave.removeAll(updates);
            sto.saveCloudReadHistory(userName, toSave);
            // The in-memory cloud history is reloaded from storage so that it matches what was
            // just saved.
            ApplicationInfo.cloudHistory = sto.loadCloudReadHistory(userName);
            // 本地进度比云端新的书（保存时标记了 isNeedUpload）上传，成功后再取一次云书架
            if (!afterUpload) {
                ApplicationInfo.nbsApi.upLoadCloudBook(activity, new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        // The follow-up sync is forced, so it bypasses the cached-user check and
                        // fetches the shelf again.
                        afterUpload = true;
                        sync(activity, userName, true, isFlash);
                    }
                }, null, toSave);
            }
            afterUpload = false;
        }
        // The full list goes to AppManager, including books whose local record waits for an
        // update.
        AppManager.getInstance().setCloudBookList(marks);
        OnSyscRefresh listener;
        // The state is updated and the listener is read under the lock, but the listener is called
        // outside it, so its callbacks can call back into this object.
        synchronized (this) {
            syncedUser = userName;
            isNeedRefresh = false;
            isSyncing = false;
            listener = refreshListener;
        }
        if (listener != null) {
            if (isFlash) {
                listener.onRefresh();
            }
            // The update dialog is shown only when at least one book has newer chapters.
            if (!updates.isEmpty()) {
                listener.showUpdateDialog(updates);
            }
        }
    }

    public static void addCloudBook(BookUrl bookUrl, OnlineResource res, Context context, boolean upload) {
        addCloudBook(null, bookUrl, res, context, upload, null, null, null, null);
    }

    public static void addCloudBook(BookUrl bookUrl, OnlineResource res, Activity activity, boolean upload,
            NBSApiCallback callback) {
        addCloudBook(null, bookUrl, res, activity, upload, callback, null, null, null);
    }

    /**
     * 把 res 加入当前用户的云书架，bookUrl 为它的本地阅读记录。upload 为 true 且已登录时先加到
     * 服务器（channelCode、cv、coid、rwy 为渠道信息，可为空）。callback 可为空。
     */
    public static void addCloudBook(String channelCode, final BookUrl bookUrl, OnlineResource res, Context context,
            boolean upload, final NBSApiCallback callback, String cv, String coid, String rwy) {
        final NBSApi api = ApplicationInfo.nbsApi;
        final String userName = api == null ? null : api.getUserName();
        final BookNetMark mark = createMark(bookUrl, res);
        // Without a user, a valid mark or storage, the callback gets an error built from code 0
        // and nothing is saved.
        if (StringUtil.isEmpty(userName) || mark == null || StorageService.instance() == null) {
            if (callback != null) {
                callback.onFailed(NBSError.fromErrCode(0));
            }
            return;
        }
        // The server route is used only when upload is requested and the user is logged in.
        // Otherwise the book is only saved locally.
        if (upload && api.isLogin()) {
            api.addCloudBookShelf(context, new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    // The reply should be a record id. A null reply, text that is not a number, or
                    // a negative number all leave -1.
                    long recordId = -1;
                    try {
                        if (result != null) {
                            recordId = Long.parseLong(result.toString());
                        }
                    } catch (NumberFormatException e) {
                        recordId = -1;
                    }
                    // With no usable record id the book is not saved locally, and the callback
                    // gets "0" instead of a failure.
                    if (recordId < 0) {
                        if (callback != null) {
                            callback.onFinished("0");
                        }
                        return;
                    }
                    // The server id is stored on both the mark and the reading record, so later
                    // updates can refer to the same shelf entry.
                    mark.recodId = recordId;
                    bookUrl.netRecodId = recordId;
                    saveMark(userName, mark);
                    // Marks the shelf stale, so the next non-forced sync fetches it from the
                    // server again.
                    getInstance().setIsNeedRefresh(true);
                    if (callback != null) {
                        callback.onFinished("1");
                    }
                }

                @Override
                public void onFailed(NBSError err) {
                    if (callback != null) {
                        callback.onFailed(err);
                    }
                }
            }, null, mark, channelCode, cv, coid, rwy);
        } else {
            // 只存本地，等下次同步时上传
            bookUrl.isNeedUpload = true;
            // Unlike the server route, this local save always reports "1".
            saveMark(userName, mark);
            if (callback != null) {
                callback.onFinished("1");
            }
        }
    }

    private static void saveMark(String userName, BookNetMark mark) {
        StorageService sto = StorageService.instance();
        if (sto == null) {
            return;
        }
        // Loads the cached cloud history first if it has not been loaded yet, so it is present
        // before the new book is added.
        if (ApplicationInfo.cloudHistory == null) {
            ApplicationInfo.cloudHistory = sto.loadCloudReadHistory(userName);
        }
        sto.addBookToCloudSheets(userName, mark, false);
    }

    /** 由在线书和它的本地阅读记录建立云书架记录，书号不是数字时为 null */
    private static BookNetMark createMark(BookUrl bookUrl, OnlineResource res) {
        // A missing record, book or book id gives no mark, which addCloudBook reports as a
        // failure.
        if (bookUrl == null || res == null || res.id == null) {
            return null;
        }
        long bookId;
        try {
            // Only numeric ids are accepted: "12345" becomes 12345, while an id such as "abc"
            // gives null.
            bookId = Long.parseLong(res.id);
        } catch (NumberFormatException e) {
            return null;
        }
        // An empty bookmark with "" content is filled in, so the fields copied below are never
        // read from null.
        if (bookUrl.lastReadBmc == null) {
            bookUrl.lastReadBmc = new BookmarkWithContent();
        }
        if (bookUrl.lastReadBmc.content == null) {
            bookUrl.lastReadBmc.content = "";
        }
        // The reading record is changed in place to carry the numeric id and cprs, so the caller's
        // BookUrl sees them too.
        bookUrl.netBookId = bookId;
        bookUrl.cprs = res.cprs;
        BookNetMark mark = new BookNetMark();
        mark.Url = bookUrl;
        mark.book_identity = bookId;
        mark.book_name = res.name;
        mark.online_book_type = "line";
        mark.front_image_url = res.coverUrl;
        mark.cprs = res.cprs;
        mark.woid = res.woid;
        mark.cwoid = res.cwoid;
        mark.cwochid = res.cwochid;
        mark.heid = res.heid;
        mark.cheid = res.cheid;
        mark.wrvd = res.wrvd;
        // vct is the book's item count written as text.
        mark.vct = Integer.toString(res.getItemCount());
        mark.es = res.es;
        mark.volume_update_time = res.updateTime;
        mark.last_read_time = bookUrl.lastReadDate;
        long chapter = bookUrl.lastReadBmc.mChapterIndex;
        // A negative chapter index is stored as "0". For example, -1 gives "0" and 7 gives "7".
        mark.last_read_bookmark = Long.toString(chapter < 0 ? 0 : chapter);
        // oid repeats the bookmark chapter string.
        mark.oid = mark.last_read_bookmark;
        mark.last_read_percent = bookUrl.lastReadBmc.percent;
        mark.last_read_position = bookUrl.lastReadBmc.txtPos;
        mark.last_read_content = bookUrl.lastReadBmc.content;
        return mark;
    }
}
