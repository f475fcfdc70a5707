/*
 * Turns book-store page requests, mostly JSON strings, into reading, purchase, download,
 * collection, payment and account actions. Most entry points turn the JSON into an NBSBookInfo
 * with one volume through parseBookInfo and then route it. Books with cprs 3 pass through reader
 * selection and fixBookInfoVolumCount; the others go to openRead2. openRead2 preloads through
 * BookInfoManager and then either launches the reader on the cached chapter file or goes through
 * oneChapterRead's purchase check. Whole-book requests go through checkAndUpdateBookInfo and
 * downBook, which waits for ChapterCategoryCharge's answer before downloading on a new thread.
 * Toasts are posted through a main-looper Handler, page updates go to the registered WapListener,
 * and many methods cast mContext to Activity, so those need an Activity context.
 */
package com.torsaza.framework.os.android.net.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceFactory;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.charge.BookStoreDownCharge;
import com.torsaza.framework.os.android.net.charge.ChapterCategoryCharge;
import com.torsaza.framework.os.android.net.charge.ChargeRemember;
import com.torsaza.framework.os.android.net.charge.CheckPromotionCharge;
import com.torsaza.framework.os.android.net.charge.OffOnlineDownloadCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.recharge.CallBackWapJSCatch;
import com.torsaza.framework.os.android.net.recharge.PayInfo;
import com.torsaza.framework.os.android.net.recharge.PaySDk;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterHeReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyChareCenterManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.activity.ChapterAcitvity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.activity.UserInfoEditActivity;
import com.torsaza.framework.os.android.ui.activity.UserOSActivity;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.ui.activity.WebBookListActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.TorsaZaLauncher;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.WholeNetSearchDiaolog;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.CacheManager;
import com.torsaza.framework.os.android.util.IntentActionUtil;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;
import com.torsaza.framework.sign.SignManager;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is tied to one Context and builds its charge helpers once; later calls reuse them,
 * so each call that sets subscribe or book info on a helper replaces what the previous call set.
 */
public class ChargeCenter {
    private Context mContext;
    /**
     * Bound to the main looper of mContext, so every Runnable posted here, such as toasts and the
     * delayed reader launch, runs on the UI thread whichever thread posts it.
     */
    private Handler handler;
    /**
     * Shared by oneChapterRead and downBook; both set the subscribe info and book info on it right
     * before calling onClickChapterCategory, so the charge always works on the latest request.
     */
    private ChapterCategoryCharge charge;
    private CheckPromotionCharge promotion;
    private BookStoreDownCharge bacthDown;
    // 第三方图书
    private ThridPartyChareCenterManger _chareCenterManger;

    public ChargeCenter(Context mContext) {
        this.mContext = mContext;
        // getMainLooper is called on the constructor argument, so a null context fails here rather
        // than on the first toast.
        this.handler = new Handler(mContext.getMainLooper());
        // The three helpers get the same context as this object and live as long as it does.
        charge = new ChapterCategoryCharge(mContext);
        promotion = new CheckPromotionCharge(mContext);
        bacthDown = new BookStoreDownCharge(mContext);

        // The manager comes from getInstance, so every ChargeCenter uses the same third-party
        // manager object.
        _chareCenterManger = ThridPartyChareCenterManger.getInstance();
    }

    /**
     * Empty or malformed JSON, or an empty "dt" array, makes parseBookInfo return null; the user
     * then sees json_error_txt and nothing else happens.
     */
    public final void OnlineRead(String json) {
        NBSBookInfo bookInfo = parseBookInfo(json);
        if (bookInfo == null) {
            showTips(R.string.json_error_txt);
            return;
        }
        OnlineRead(bookInfo);
    }

    /**
     * Static, so all instances share it; openRead2 and oneChapterRead set it to true when they see
     * a book that has no bookmark record yet.
     */
    public static boolean isFirstReadOnlineBook = false;// 用于判断是否是首次阅读图书
    /**
     * Incremented at the same two places that set isFirstReadOnlineBook, once per open of a book
     * without a bookmark record.
     */
    public static int firstReadOnlineBookCount = 0;// 统计阅读图书次数
    /**
     * Chapter count from the last fixBookInfoVolumCount call on this instance that found a
     * third-party volume set; it stays 0 until such a call, and openRead2 passes it on for cprs 3
     * books.
     */
    private int _chapternum;

    /**
     * bookInfo.id must be a decimal number string, because Long.parseLong throws on null or
     * non-numeric ids before any routing happens.
     */
    public final void OnlineRead(final NBSBookInfo bookInfo) {
        String userName = ApplicationInfo.nbsApi.getUserName();
        final BookNetMark bookNetMark = StorageService.instance().getBookNetMark(userName, Long.parseLong(bookInfo.id));
        // cprs 3 books go through reader selection first; every other value goes straight to
        // openRead2.
        if (bookInfo.cprs == 3) {// 使用第三方阅读器
            selectReaderIn(bookInfo, bookNetMark);
        } else {
            // Clears any reader flag left by an earlier cprs 3 book, since BookshelfOpen and
            // fixBookInfoVolumCount later read the flag.
            ThridPartyStaticManger.setReaderFlag(0);
            openRead2(bookInfo);
        }
    }

    /** 第三方图书：已选择过阅读器则直接打开，否则先选择阅读器 **/
    @SuppressLint("NewApi")
    public void selectReaderIn(NBSBookInfo bookInfo, BookNetMark bookNetMark) {
        // The dialog is passed to selectThirdPartyReader and is hidden by the callback, either on
        // the failure path or in thirdOpenReader after the book opens.
        final WaitDialog dialog = new WaitDialog(mContext, true);
        final NBSBookInfo info = bookInfo;
        // A nonzero saved readeraccess becomes the reader flag, which fixBookInfoVolumCount later
        // reads to pick the volume list: flag 1 uses woid, any other value uses heid.
        if (bookNetMark != null && bookNetMark.readeraccess != 0) {
            ThridPartyStaticManger.setReaderFlag(bookNetMark.readeraccess);
            openRead2(bookInfo);
        } else {
            NBSApiCallback callback = new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    // Only a null result counts as failure; any non-null result, whatever its
                    // type, goes on to open the book.
                    if (result == null) {
                        dialog.hide();
                        Toast.makeText(mContext, "请求服务器失败", Toast.LENGTH_SHORT).show();
                    } else {
                        thirdOpenReader(info, dialog);
                    }
                }
            };
            _chareCenterManger.selectThirdPartyReader(bookInfo, dialog, mContext, callback);
        }
    }

    private void thirdOpenReader(NBSBookInfo info, WaitDialog dialog) {
        // The volume list is replaced before openRead2 runs; setting hasCorrecVolumName there
        // makes openRead2 save and preload again even when the same book is already current.
        openRead2(fixBookInfoVolumCount(info));
        // The dialog is hidden only when still showing, so a dialog the selection step already
        // closed is left alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.hide();
        }
    }

    /** 书架中的第三方图书：先选择阅读器，再从书架打开 **/
    @SuppressLint("NewApi")
    public void selectReaderShelfIn(Context context, final NBSBookInfo bookInfo, BookNetMark bookNetMark, final long bid,
            final INBSApiCallback shelfCallback, final boolean reload, final WaitDialog dialog) {
        // Only a BookNetMark result reopens the book from the shelf; a null or other result just
        // closes the dialog, which is hidden in both cases.
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (result != null && result instanceof BookNetMark) {
                    BookNetMark bookMark = (BookNetMark) result;
                    BookshelfOpenReader(bookMark, bid, shelfCallback, reload);
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.hide();
                }
            }
        };
        // Reader selection uses the context passed in, while the later BookshelfOpenReader call
        // launches through mContext.
        _chareCenterManger.selectThirdPartyReaderShelf(dialog, context, bookInfo, bookNetMark, callback);
    }

    /**
     * vols must hold at least one volume, because get(0) is read before any check; its index is
     * the zero-based chapter used for the cache lookup and the file path.
     */
    public void openRead2(final NBSBookInfo bookInfo) {
        String userName = ApplicationInfo.nbsApi.getUserName();
        NBSBookVolume volume = bookInfo.vols.get(0);
        BookNetMark bookNetMark = StorageService.instance().getBookNetMark(userName, Long.parseLong(bookInfo.id));
        // A book already on the shelf and opened at index 0 resumes through BookshelfOpen, for
        // example page oid 1, which parseBookInfo turns into index 0; a page oid of 5, index 4,
        // takes the preload path below even when a bookmark exists.
        if (bookNetMark != null && volume.index == 0) {
            final long bid = Long.parseLong(bookInfo.id);
            BookshelfOpen(mContext, bid, null, false);
        } else {
            // The first-read counters move only when BookInfoManager reports that the book is not
            // in the bookmark records.
            if (!BookInfoManager.getInstance().existInBookNetMark) {
                isFirstReadOnlineBook = true;
                firstReadOnlineBookCount++;
            }
            NBSBookInfo currentBookInfo = BookInfoManager.getInstance().getCurrentBookInfo();
            // A chapter not cached yet opens once the preload has cached it; one still not readable
            // then (unpaid) goes through the purchase check of oneChapterRead.
            boolean cached = bookInfo.cprs == 3
                    || KOCFileUtil.canOfflineRead(mContext, userName, bookInfo.name, bookInfo.id, volume.index);
            // load is true for a first book, a different id (compared ignoring case) or a volume
            // list replaced by fixBookInfoVolumCount; when it is false, this book is already
            // current in BookInfoManager and is not saved or preloaded again.
            boolean load = currentBookInfo == null || !currentBookInfo.id.equalsIgnoreCase(bookInfo.id) || bookInfo.hasCorrecVolumName;
            if (load) {
                // The pay callback is registered before saveBookInfo and preLoadData, so it is in
                // place before the preload that it waits for starts.
                if (!cached) {
                    BookInfoManager.getInstance().setPayCallBack(bookInfo, openAfterPreLoad(userName, bookInfo, volume));
                }
                BookInfoManager.getInstance().saveBookInfo(bookInfo);
                BookInfoManager.getInstance().preLoadData(mContext, bookInfo);
            }
            // Every path through this branch marks the view status as 1, whether the chapter is
            // cached or not.
            BookInfoManager.getInstance().setViewStatus(bookInfo, 1);
            if (bookInfo.cprs == 3) {// 防止退出时 第三方缓存图书 重复收费
                // The count comes from the most recent fixBookInfoVolumCount call on this
                // instance, which thirdOpenReader makes just before calling here.
                BookInfoManager.getInstance().SetWoReadermaxChargeNum(_chapternum);
            }
            // Cases: cached opens now; not cached with load waits for openAfterPreLoad; not cached
            // without load calls oneChapterRead directly, since no preload will run the pay
            // callback. cprs 3 books always count as cached.
            if (cached) {
                openTorsaZaApp(userName, bookInfo, volume);
            } else if (!load) {
                oneChapterRead(bookInfo);
            }
        }
    }

    /**
     * Checks the offline cache again after the preload: a readable chapter launches the reader,
     * and both an unreadable one and a failed preload fall back to the purchase check in
     * oneChapterRead.
     */
    private NBSApiCallback openAfterPreLoad(final String userName, final NBSBookInfo bookInfo, final NBSBookVolume volume) {
        return new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (KOCFileUtil.canOfflineRead(mContext, userName, bookInfo.name, bookInfo.id, volume.index)) {
                    openTorsaZaApp(userName, bookInfo, volume);
                } else {
                    oneChapterRead(bookInfo);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                oneChapterRead(bookInfo);
            }
        };
    }

    /** 阅读图书 **/
    public final void VolumeRead(String json) {
        // The raw JSON is logged before parsing, so it also appears when parsing fails.
        MLog.v(json);
        final NBSBookInfo bookInfo = parseBookInfo(json);
        if (bookInfo != null && bookInfo.vols != null && bookInfo.vols.size() > 0) {
            // A first volume typed "cmp", compared ignoring case, sends the whole JSON to
            // WholeRead, which parses it again; other types preload first and then open through
            // openRead2.
            if ("cmp".equalsIgnoreCase(bookInfo.vols.get(0).bookVolumeType)) {
                WholeRead(json);
            } else {
                NBSApiCallback callback = new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        openRead2(bookInfo);
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        // A failed preload only runs the base handling, so the book is not opened.
                        super.onFailed(err);
                    }
                };
                // Save, register the callback, then preload: the same order openRead2 uses, so the
                // callback is set before loading starts.
                BookInfoManager.getInstance().saveBookInfo(bookInfo);
                BookInfoManager.getInstance().setPayCallBack(bookInfo, callback);
                BookInfoManager.getInstance().preLoadData(mContext, bookInfo);
            }
        }
    }

    /** 处理单章节阅读 **/
    public final void oneChapterRead(NBSBookInfo bookInfo) {
        // A null info, null vols or empty vols shows the JSON error tip; a null nbsApi makes the
        // call do nothing.
        if (bookInfo != null && bookInfo.vols != null && bookInfo.vols.size() > 0) {
            final NBSBookVolume volume = bookInfo.vols.get(0);
            if (ApplicationInfo.nbsApi != null) {
                final String userId = ApplicationInfo.nbsApi.getUserName();
                // 将不存在书架中的图书插入
                final NBSBookInfo bookInfoNew = bookInfo;
                BookNetMark bookNetMark = StorageService.instance().getBookNetMark(userId,
                        Long.parseLong(bookInfoNew.id));
                // With no bookmark record the book counts as a first read and a bookmark is
                // created from the book info before any purchase check.
                if (bookNetMark == null) {
                    isFirstReadOnlineBook = true;
                    firstReadOnlineBookCount++;
                    MLog.v("云书架不存在该书");
                    bookInfoNew.createBookMarkFromBookInfo(mContext, bookInfoNew, userId, null);
                }
                // Runs after the charge step: with no external storage it shows a tip, with an
                // empty user id it stops, and otherwise it caches the chapter at volume.index
                // before opening it.
                NBSApiCallback callback = new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        if (AndroidHardware.getExternalStoragePath() == null) {
                            showTips(R.string.no_sdcard_txt);
                        } else {
                            if (StringUtil.isEmpty(userId)) {
                                return;
                            }
                            // The resource is set on CacheManager before startCache, so the cache
                            // works on this book's chapters.
                            OnlineResource onlineResource = OnlineResourceFactory.getOnlineResource(bookInfo);
                            CacheManager.getInstance().setOnlineResouce(onlineResource);
                            CacheManager.getInstance().startCache(volume.index, new NBSApiCallback() {
                                @Override
                                public void onFailed(NBSError err) {
                                    super.onFailed(err);
                                    // The failure toast is posted to the main-looper handler, like
                                    // the other toasts in this class.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastHelper.show(mContext, "加载失败，请重试");

                                        }
                                    });
                                }

                                @Override
                                public void onFinished(Object item) {
                                    super.onFinished(item);
                                    final OnlineResourceItem resourceItem = (OnlineResourceItem) item;
                                    // The reader opens only when an item comes back and its
                                    // download state is 2; for any other state nothing opens.
                                    if (resourceItem != null && resourceItem.getDownLoadState() == 2) {
                                        openTorsaZaApp(userId, bookInfo, volume);
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    });
                                }
                            });
                        }
                    }
                };

                // num falls back to 0 when volume.id is null or not a number; name is set after
                // the parse, so it stays null in that case. For example, id "x9" gives svid "0"
                // and a null name.
                long num = 0l;
                String name = null;
                try {
                    num = Long.parseLong(volume.id);
                    name = volume.name;
                } catch (Exception ex) {
                    num = 0l;
                }
                // A chapter that can already be read offline skips the charge and opens after an
                // 800 ms delay on the main-looper handler.
                if (KOCFileUtil.canOfflineRead(mContext, userId, bookInfo.name, bookInfo.id, volume.index)) {// 已购买
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            openTorsaZaApp(userId, bookInfo, volume);
                        }
                    }, 800);
                } else {
                    // Subscribe info carries the zero-based chapter index, the book id and name,
                    // the volume id as a string and the volume name, capped by
                    // bookInfo.volumeCount.
                    SubscribeChapterInfo subInfo = new SubscribeChapterInfo(volume.index,
                            bookInfo.id, // 书籍ID
                            bookInfo.name, String.valueOf(num), name);
                    subInfo.setMaxCount(bookInfo.volumeCount);
                    charge.setSubscribeInfo(subInfo);
                    charge.setBookInfo(bookInfo);
                    charge.onClickChapterCategory(callback);
                }
            }
        } else {
            showTips(R.string.json_error_txt);
        }
    }

    /**
     * Builds the path <online cache dir>/<user>/<book name>.kot and passes it with the chapter
     * index to KJFileUrl.makePath; for example user "u1", book "Tale" and index 3 give
     * makePath(".../u1/Tale.kot", "3"). The launch uses request code 102 and needs a numeric id
     * and an Activity context.
     */
    private void openTorsaZaApp(String userName, final NBSBookInfo bookInfo, final NBSBookVolume volume) {
        String filePath = KJFileUrl.makePath(StorageService.getOnlineCacheDir() + "/" + userName + "/" + bookInfo.name
                + ".kot", Long.toString(volume.index));
        TorsaZaLauncher.launch((Activity) mContext, filePath, Long.parseLong(bookInfo.id), 102);
    }

    /**
     * 功能： 阅读整本 页面阅读图书
     */
    public final void WholeRead(String json) {
        MLog.v(json);
        // Every exception, including a null info from bad JSON, is caught and shown as a tip. Only
        // the epub, kea, keb and cbz extensions proceed, and any other type is ignored without a
        // message.
        try {
            NBSBookInfo info = parseBookInfo(json);
            // The extension comes from the first volume's "ext" value, so JSON without it gives a
            // null type that matches none of the accepted extensions.
            String type = info.vols.get(0).extName;
            if ("epub".equalsIgnoreCase(type) || "kea".equalsIgnoreCase(type) || "keb".equalsIgnoreCase(type)
                    || "cbz".equalsIgnoreCase(type)) {
                checkBookInfo(info, type);
            }
        } catch (Exception e) {
            showTips(R.string.js_all_error);
        }

    }

    /**
     * Nothing happens when the bookshelf directory does not exist; otherwise an existing local
     * file gets the open-or-download dialog, and a new book is refreshed and downloaded.
     */
    private void checkBookInfo(NBSBookInfo info, String extName) {
        // 判断当前目录下是否存在该文件
        String bookShelfDir = StorageService.instance().getBookShelfDir();
        if (new File(bookShelfDir).exists()) {
            // The file name comes from formatFileNameStr; for example, name "A b.c" with extension
            // epub gives <shelf dir>/Abc.epub.
            final String filepath = bookShelfDir + "/" + formatFileNameStr(info.name) + "." + extName;
            final NBSBookInfo bmInfo = info;
            File existfile = new File(filepath);
            if (existfile.exists()) {
                // The dialog is posted to the main-looper handler, which also makes this path work
                // when the method is called from another thread.
                handler.post(new Runnable() {
                    public void run() {
                        setOpenChoiceDialog(mContext, bmInfo, filepath);
                    }
                });
            } else {
                // 获取最新的图书信息
                info = checkAndUpdateBookInfo(info);
                downBook(info);
            }
        }
    }

    /** 直接打开或重新下载的选择对话框 **/
    public void setOpenChoiceDialog(Context context, final NBSBookInfo bookInfo, final String bookPath) {
        // The first listener opens the existing file; the second downloads again, and
        // checkAndUpdateBookInfo changes bookInfo in place, so downBook gets the updated index
        // even though the returned value is not used.
        UIFactory.showConfirmDlg((Activity) context, R.string.dialog_txt_whole_book_title, R.string.dialog_txt_whole_book_content,
                R.string.dialog_txt_open_directly, R.string.dialog_txt_re_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // A local file is launched with book id -1 instead of the online book id.
                        TorsaZaLauncher.launch((Activity) mContext, bookPath, -1L, 102);

                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        checkAndUpdateBookInfo(bookInfo);
                        downBook(bookInfo);
                    }
                });
    }

    /**
     * This overload skips the extension check and the local-file check of the JSON overload and
     * goes straight to the refresh and download.
     */
    public final void WholeRead(NBSBookInfo info) {
        // 获取最新的图书信息
        info = checkAndUpdateBookInfo(info);
        downBook(info);
    }

    /**
     * Deletes single quotes, dots, backslashes, slashes, colons, asterisks, question marks, double
     * quotes, angle brackets, pipes and all whitespace, then cuts the result to 255 characters.
     * For example, "My: Book.v2" becomes "MyBookv2".
     */
    private final String formatFileNameStr(String path) {
        path = path.replaceAll("('|\\.|\\\\|/|:|\\*|\\?|\"|<|>|\\||\\s)", "");// 去掉点号空格非法字符
        if (path.length() > 255)
            path = path.substring(0, 255);
        return path;
    }

    /**
     * 获取最新的图书信息
     * 
     * @param info
     * @return
     */
    private NBSBookInfo checkAndUpdateBookInfo(NBSBookInfo info) {
        // Sets the first volume's index from the shelf bookmark: a numeric oid gives that number,
        // an unreadable oid gives 0, an empty oid leaves the index as it is, and no bookmark gives
        // 0. Unlike parseBookInfo it does not subtract 1, so oid "7" gives index 7.
        if (info != null && info.vols != null && info.vols.size() > 0) {
            String userName = ApplicationInfo.nbsApi.getUserName();
            // 格式化书名，用于本地文件
            info.name = OnlineResourceFactory.checkBookName(info.name);
            BookNetMark mark = StorageService.instance().getBookNetMark(userName, Long.parseLong(info.id));
            if (mark != null) {
                if (!StringUtil.isEmpty(mark.oid)) {
                    int parseint = 0;
                    try {
                        parseint = Integer.parseInt(mark.oid);
                    } catch (Exception e) {
                    }
                    info.vols.get(0).index = parseint;
                }
            } else {
                info.vols.get(0).index = 0;
            }
        }
        return info;
    }

    /**
     * Sends the book to the shared charge with chapter index -1 and downloads only when the charge
     * answers with the string "ok", compared ignoring case; any other answer does nothing.
     */
    private void downBook(final NBSBookInfo bookInfo) {
        if (bookInfo != null && bookInfo.vols != null && bookInfo.vols.size() > 0) {
            final NBSBookVolume volume = bookInfo.vols.get(0);
            NBSApiCallback callback = new NBSApiCallback() {
                @Override
                public void onFinished(Object json) {
                    if (json instanceof String && "ok".equalsIgnoreCase((String) json)) {
                        showTips("开始下载");
                        // The volume download runs on a new thread, so the callback returns at
                        // once; the start tip is posted to the main looper first.
                        new Thread() {
                            @Override
                            public void run() {
                                ApplicationInfo.nbsApi.downloadBookVol(mContext, bookInfo, volume);
                            }
                        }.start();
                    }
                }
            };
            // Same id parsing as oneChapterRead: a null or non-numeric volume id gives svid "0"
            // and a null volume name.
            long num = 0l;
            String name = null;
            try {
                num = Long.parseLong(volume.id);
                name = volume.name;
            } catch (Exception ex) {
                num = 0l;
            }
            SubscribeChapterInfo subInfo = new SubscribeChapterInfo(-1, bookInfo.id, bookInfo.name, String.valueOf(num), name);
            subInfo.setMaxCount(bookInfo.volumeCount);
            charge.setSubscribeInfo(subInfo);
            charge.setBookInfo(bookInfo);
            charge.onClickChapterCategory(callback);
        } else {
            showTips(R.string.json_error_txt);
        }
    }

    /** 收藏 **/
    public final void CollectBook(String json) {
        // Stops without a message when nbsApi is empty, the id is empty, storage is missing, no
        // external storage path exists or the user name is empty; a book that already has a
        // bookmark gets a tip instead of a second copy.
        MLog.v(json);
        final NBSBookInfo bookInfo = parseBookInfo(json);
        if (bookInfo != null && bookInfo.vols != null && bookInfo.vols.size() > 0) {
            String userId = null;
            if (!ValueUtil.isEmpty(ApplicationInfo.nbsApi)) {
                userId = ApplicationInfo.nbsApi.getUserName();
                if (!StringUtil.isEmpty(bookInfo.id) && StorageService.instance() != null) {
                    final StorageService provider = StorageService.instance();
                    // check for the duplication
                    BookNetMark mark = provider.getBookNetMark(userId, Long.parseLong(bookInfo.id));
                    if (mark != null) {
                        showTips("已收藏，可在书架中阅读");
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
            if (AndroidHardware.getExternalStoragePath() == null) {
                return;
            }

            OnlineResource res = OnlineResourceFactory.getOnlineResource(bookInfo);
            final NBSBookInfo info = bookInfo;
            String user = userId;
            if (StringUtil.isEmpty(user)) {
                return;
            }
            // Same cache path layout as openTorsaZaApp, with the volume index fixed at "0".
            String filePath = KJFileUrl.makePath(StorageService.getOnlineCacheDir() + "/" + user + "/" + bookInfo.name + ".kot",
                    "0");
            // The BookUrl points at chapter "0" of the cache file and starts with an empty
            // last-read bookmark and an initialized time before it is uploaded.
            BookUrl bookUrl = new BookUrl(filePath);
            bookUrl.lastReadBmc = new BookmarkWithContent();
            bookUrl.initTime();
            // The dialog is shown before the upload and hidden in the callback, whatever the
            // result.
            final WaitDialog dialog = new WaitDialog(mContext, true);
            dialog.setMessage("收藏中...");
            dialog.show();
            final OnlineResource rte = res;
            NBSApiCallback callback = new NBSApiCallback() {
                @Override
                public void onFinished(Object rtn) {
                    // Only the exact string "1" counts as success. Non-cprs 3 books are then
                    // preloaded; cprs 3 books get their third-party volume list and the
                    // fromCollectBook mark instead.
                    if ("1".equals(rtn)) {
                        SyncUtil.getInstance().setIsNeedRefresh(true);
                        showTips("收藏成功，可在书架中阅读");
                        NBSBookInfo bInfo = info;
                        if (rte.cprs != 3) {
                            BookInfoManager.getInstance().preLoadData(mContext, info);
                        } else {
                            bInfo = fixBookInfoVolumCount(info);
                            bInfo.fromCollectBook = true;
                        }
                        // 标记该书已经收藏
                        bInfo.isInBookShelf = true;
                        BookInfoManager.getInstance().saveBookInfo(bInfo);
                    }
                    dialog.hide();
                }
            };
            // The reader flag is cleared before collecting, so fixBookInfoVolumCount in the
            // callback reads heid unless something sets the flag to 1 in between.
            ThridPartyStaticManger.setReaderFlag(0);
            if (bookInfo.cprs == 3) {// 图书是第三方图书则保存章节信息
                // cprs 3 books have their first-charge chapter data cached before the upload
                // starts.
                _chareCenterManger.cacheThirdPartyFristCharge(bookInfo);
            }
            // "cll" is the tag passed to addCloudBook, together with the book's cv, coid and rwy
            // values from the page JSON.
            SyncUtil.addCloudBook("cll", bookUrl, res, mContext, true, callback, bookInfo.cv, bookInfo.coid, bookInfo.rwy);
        } else {
            showTips(R.string.json_error_txt);
        }
    }

    /** 书架打开 **/
    public void BookshelfOpen(final Context context, final long bid, INBSApiCallback callback, final boolean reload) {
        // With no bookmark for this user and bid the call does nothing. Otherwise it routes on the
        // bookmark: cprs 2 with downCount 0 opens the download page, cprs 3 checks the network and
        // reader, and every other book opens from the shelf.
        MLog.v("云书架打开 bid=" + bid + " 的图书");
        String userName = ApplicationInfo.nbsApi.getUserName();
        final INBSApiCallback shelfCallback = callback;
        final BookNetMark mark = StorageService.instance().getBookNetMark(userName, bid);
        final WaitDialog dialog = new WaitDialog(context, true);
        if (mark != null) {
            MLog.v("找到该书的记录");
            // The flag is taken from the bookmark first; the download-page branch sets it back to
            // 0.
            ThridPartyStaticManger.setReaderFlag(mark.readeraccess);
            if (mark.cprs == 2 && mark.downCount == 0) {
                // A download already running for this bid only shows a long toast and does not
                // open the download page again.
                if (ChapterDownloadUtil.bookIsDownloading(String.valueOf(bid))) {
                    Toast.makeText(context, R.string.book_in_download, Toast.LENGTH_LONG).show();
                } else {
                    ThridPartyStaticManger.setReaderFlag(0);
                    openDownloadBookPage(context, mark);
                }
            } else if (mark.cprs == 3) {// 第三方图书打开
                // Offline with the chapter not cached, the user is asked to enable the network;
                // here mark.oid goes straight to Integer.parseInt, so it must be numeric.
                if (!AndroidHardware.networkIsAvailable(context)
                        && !KOCFileUtil.canOfflineRead(context, userName, mark.book_name, String.valueOf(mark.book_identity),
                                Integer.parseInt(mark.oid))) {
                    ApplicationInfo.youNeedToOpenNet(context);
                } else {
                    final NBSBookInfo info = mark.creatNBSBookInfo();
                    if (mark.readeraccess != 0) {// 用户选择过阅读器
                        ThridPartyStaticManger.setReaderFlag(mark.readeraccess);
                        // Flag 2 opens the book only after sendSmsLongin reports back; every other
                        // nonzero flag opens at once.
                        if(ThridPartyStaticManger.getReaderFlag() == 2) {
                            ChareCenterHeReaderManger.getInstance().sendSmsLongin(mContext, null, new NBSApiCallback() {

                                @Override
                                public void onFinished(Object result) {
                                    BookshelfOpenReader(mark, bid, shelfCallback, reload);
                                }

                            });
                        } else {
                            BookshelfOpenReader(mark, bid, shelfCallback, reload);
                        }
                    } else {
                        // No reader chosen yet: selection runs first, with the dialog created
                        // above.
                        selectReaderShelfIn(context, info, mark, bid, shelfCallback, reload, dialog);
                    }
                }
            } else {
                BookshelfOpenReader(mark, bid, shelfCallback, reload);
            }
        }
    }

    /** 从书架打开图书阅读 **/
    public void BookshelfOpenReader(final BookNetMark mark, final long bid, INBSApiCallback callback, final boolean reload) {
        // Offline, a null oid is written back to the bookmark as "0" before the cache check, so
        // later reads of mark.oid see "0".
        String userName = ApplicationInfo.nbsApi.getUserName();
        if (!AndroidHardware.networkIsAvailable(mContext)) {
            if (mark.oid == null) {
                mark.oid = "0";
            }
            if (!KOCFileUtil.canOfflineRead(mContext, userName, mark.book_name, String.valueOf(mark.book_identity),
                    Integer.parseInt(mark.oid))) {
                ApplicationInfo.youNeedToOpenNet(mContext);
                return;
            }
        }
        // Same cache layout as openTorsaZaApp; for example user "u1", book "Tale" and oid "4" give
        // makePath(".../u1/Tale.kot", "4").
        String filePath = StorageService.getOnlineCacheDir() + "/" + userName + "/" + mark.book_name + ".kot";
        NBSBookInfo info = mark.creatNBSBookInfo();
        // set isInBookShelf = true for book shelf opening mode
        info = fixBookInfoVolumCount(info);
        if (info != null) {
            info.isInBookShelf = true;
        }
        // The path is stored in the static BookInfoManager.filePath before saving and preloading,
        // and the launch below reads it from there.
        BookInfoManager.filePath = KJFileUrl.makePath(filePath, mark.oid);
        BookInfoManager.getInstance().saveBookInfo(info);
        BookInfoManager.getInstance().preLoadData(mContext, info);
        // With reload set, the data is saved and preloaded but the reader is not launched; an
        // empty user name returns before both the launch and the callback.
        if (!reload) {// 重新加载时不再启动阅读器
            if (StringUtil.isEmpty(userName)) {
                return;
            }
            TorsaZaLauncher.launch((Activity) mContext, BookInfoManager.filePath, bid, 102);
        }
        // The callback gets null and runs only when no early return happened: not for offline
        // books without a cached chapter, and not for an empty user name without reload.
        if (callback != null) {
            callback.onFinished(null);
        }
    }

    /**
     * Builds a search URL from the book name, changing only spaces to %20 and "&" to %26, so "A &
     * B" becomes "A%20%26%20B", then appends "&bid=" and the id. mark.vct must be numeric.
     */
    public static void openDownloadBookPage(Context context, BookNetMark mark) {
        NBSBookInfo info = mark.creatNBSBookInfo();
        Intent intent = new Intent(context, SearchWapActivity.class);
        String downloadUrl = "http://m.baidu.com/s?word=" + info.name.replace(" ", "%20").replace("&", "%26");
        intent.putExtra("IP_WAP_URL", downloadUrl + "&bid=" + info.id);
        info.volumeCount = Integer.parseInt(mark.vct);
        SearchWapActivity.setBookInfo(info);
        context.startActivity(intent);
        // The book info and the finish flag are passed through statics, so the download page and
        // the book view read them after this call returns.
        AppManager.getInstance().isNeedFinishBookView = true;
    }

    /** 单章节提交促销 **/
    public final void SubmitPomotion(int id, int svn, String mark) {
        // The normal and fast promotion entry points differ only in the last boolean passed to
        // getPromotion.
        promotion.getPromotion(id, svn, mark, false);
    }

    /** 单章节快速提交促销 **/
    public final void FastSubmitPomotion(int id, int svn, String mark) {
        promotion.getPromotion(id, svn, mark, true);
    }

    /** 提交VIP **/
    public final void SubmitVip(int id, int svn, String mark) {
        // The callback is set on the shared promotion helper before getVip, and after the VIP
        // request it asks the page to refresh.
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object json) {
                if (wapListener != null) {
                    wapListener.refreshWap();
                }
            }
        };
        promotion.setCallBack(callback);
        promotion.getVip(id, svn, mark);
    }

    /** 在线充值 **/
    public final void SubmitTrade() {
        recharge(mContext);
    }

    public final void jsCatchRecharge(PayInfo info) {
        pay(mContext, info);
    }

    /**
     * A null info shows a toast and nothing more; payment goes on only with a positive channalId
     * and a non-empty channal. Channels 5, 6 and 7 all call SZFPay, and any other id does nothing.
     */
    private final void pay(Context mContext2, final PayInfo info) {
        if (info == null) {
            final Context context = mContext2;
            ToastHelper.show(context, "json错误");
        }
        if (info != null && info.channalId > 0 && !StringUtil.isEmpty(info.channal)) {
            NBSApiCallback callback = new NBSApiCallback() {
                @Override
                public void onFinished(Object tag) {
                    if (info.atid != null && info.dpd != null && info.dtm != null) {
                        OnlineBookStoreActivity.sendCloseRechargeWap(mContext);
                    }
                }
            };
            PaySDk pay = new PaySDk(mContext2);
            switch (info.channalId) {
            case 5:
                pay.SZFPay(info);
                break;
            case 6:
                pay.SZFPay(info);
                break;
            case 7:
                pay.SZFPay(info);
                break;

            default:
                break;
            }
        }
    }

    /** 充值 **/
    public static final void recharge(Context context) {
        // Users who are not logged in go to the login page instead; otherwise the JS-catch state
        // is reset before the pay page opens, with request code 10000.
        if (!ApplicationInfo.nbsApi.isLogin()) {
            userLogin(context);
        } else {
            CallBackWapJSCatch.reset();
            String url = ApplicationInfo.nbsApi.getPayWay(context);
            OnlineBookStoreActivity.open((Activity) context, url, null, null, 10000);
        }
    }

    /** 接收充值响应 **/
    public final void fastPayNotify(String tag) {
        // Example: {"f":1,"pcid":3,"tpcid":0} gives isFastPay true, pcid "3" and a null tpcid
        // value. The fast-pay flag is true only when "f" is present and equals 1; pscid and tpcid
        // are passed as strings only when positive, otherwise as null.
        if (!StringUtil.isEmpty(tag)) {
            try {
                if (!StringUtil.isEmpty(tag)) {
                    JSONObject jObject = new JSONObject(tag);
                    boolean isFastPay = false;
                    int isOpenFastPay = 0;
                    int pcid = 0;
                    String typeid = null;
                    int tpcid = 0;
                    String pcidJS = null;
                    int pscid = 0;
                    String pscidJS = null;
                    int isopenkdpay = 0;
                    if (jObject.has("f")) {
                        // getInt throws when "f" is not an integer; the catch below swallows that,
                        // and the stored callback still runs.
                        isopenkdpay = jObject.getInt("f");
                        isOpenFastPay = 1;
                    }
                    if (isOpenFastPay == 1 && isopenkdpay == 1) {
                        isFastPay = true;
                    }
                    if (jObject.has("pcid")) {
                        pcid = jObject.getInt("pcid");
                    }
                    if (jObject.has("tid")) {
                        typeid = jObject.getString("tid");
                    }
                    if (jObject.has("tpcid")) {
                        tpcid = jObject.getInt("tpcid");
                    }
                    if (jObject.has("pscid")) {
                        pscid = jObject.getInt("pscid");
                    }
                    if (pscid > 0) {
                        pscidJS = Integer.toString(pscid);
                    }
                    if (tpcid > 0) {
                        pcidJS = Integer.toString(tpcid);
                    }
                    ApplicationInfo.nbsApi.SubmitFastPayInfo(mContext, isFastPay, Integer.toString(pcid), typeid, pscidJS,
                            pcidJS, null, null);

                }
            } catch (Exception e) {
            }
            // The stored callback gets the stored PayInfo even when the JSON failed to parse; both
            // are reset afterwards, just as recharge resets them before opening the pay page.
            INBSApiCallback callback = CallBackWapJSCatch.getCallBack();
            PayInfo payInfoFactory = CallBackWapJSCatch.getPayInfo();// 获得充值数据
            if (callback != null)
                callback.onFinished(payInfoFactory);
            CallBackWapJSCatch.reset();
        }
    }

    /** 解除绑定：服务器回复后告诉页面 **/
    public final void closeBind(String cardinfo) {
        // The page hears 1 only through the callback of parseCloseBindJson, and only when a
        // WapListener is registered.
        PayInfo.parseCloseBindJson(cardinfo, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (wapListener != null) {
                    wapListener.closeBind(1);
                }
            }
        });
    }

    /** 关闭WAP页 **/
    public void payClose() {
        if (wapListener != null) {
            wapListener.closeWap();
        }
    }

    /** 输入框回调 **/
    public final void inputMoney() {
        // Amounts below 1 are ignored; larger ones go to the page after StringUtil.toYuan converts
        // them.
        UIFactory.showInputMoney(mContext, new UIFactory.OnInputMoneyListener() {
            @Override
            public void OnInput(long amount) {
                if (amount >= 1 && wapListener != null) {
                    String value = StringUtil.toYuan(amount);
                    wapListener.wapInput(value);
                }
            }
        });
    }

    /** 用户登陆 **/
    public static final void userLogin(Context context) {
        // Started for a result with request code 21147, so the context must be an Activity.
        final Intent intent = new Intent(context, UserInfoEditActivity.class);
        if (intent != null) {
            ((Activity) context).startActivityForResult(intent, 21147);
        }
    }

    /** 用户登出 **/
    public final void UserLoginOut() {
        // 用户登录
        UserLogin();
    }

    /** 用户登录 **/
    public final void UserLogin() {
        // 用户登录
        userLogin(mContext);
    }

    /** 用户修改密码 **/
    public final void ChangePassword() {
        // Users without an account login are sent to the login page; the others open page 2 of
        // UserOSActivity.
        if (!ApplicationInfo.nbsApi.isAccountLogin()) {
            UserLogin();
        } else {
            // 只有注册用户可以修改密码
            final Intent intent = UserOSActivity.getPageIntent(mContext, 2);
            if (intent != null) {
                mContext.startActivity(intent);
            }
        }
    }

    /** 用户支持弹出消息 **/
    public final void ShowMessage(String body) {
        showTips(body);
    }

    /** 用户签到 **/
    public final void UserSign() {
        // A non-null result is cast to String and shown as the tip, then the page refreshes; a
        // null result or a failure shows the generic error tip.
        NBSApiCallback callback = new NBSApiCallback() {
            @Override
            public void onFinished(Object json) {
                if (json != null) {
                    showTips((String) json);
                    if (wapListener != null) {
                        wapListener.refreshWap();
                    }
                } else {
                    showTips(R.string.js_all_error);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                showTips(R.string.js_all_error);
            }
        };
        WaitDialog dialog = new WaitDialog(mContext, true);
        ApplicationInfo.nbsApi.submitUserSign(mContext, callback, dialog);
    }

    /** 用户设置网络 **/
    public final void OpenNetSeting() {
        // The intent comes from IntentActionUtil.getNetSetting and is started on mContext.
        mContext.startActivity(IntentActionUtil.getNetSetting());
    }

    /** WAP回调 **/
    private WapListener wapListener;

    /** 注册WAP监听 **/
    public final void setWapListener(WapListener listener) {
        // Replaces any earlier listener; passing null stops the refresh and close callbacks that
        // check for null.
        wapListener = listener;
    }

    /**
     * Both showTips overloads post to the main-looper handler, so callbacks on any thread can call
     * them.
     */
    private void showTips(final int toast) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.show(mContext, toast);
            }
        });
    }

    private void showTips(final String tips) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.show(mContext, tips);
            }
        });
    }

    /**
     * Reads only the first object of the "dt" array. An empty string gives null through
     * StringUtil.isEmpty, an empty array returns null, and any JSON or type error also gives null.
     * Absent keys leave their fields at their defaults, and exactly one volume is built.
     */
    private NBSBookInfo parseBookInfo(String json) {
        NBSBookInfo info = null;
        try {
            if (!StringUtil.isEmpty(json)) {
                info = new NBSBookInfo();
                JSONArray dataArray = new JSONObject(json).getJSONArray("dt");
                if (dataArray.length() < 1) {
                    return null;
                }
                JSONObject vol_data = dataArray.getJSONObject(0);
                if (vol_data.has("bn")) {
                    info.name = vol_data.getString("bn");
                    // Reserved file-name characters in the book name are swapped for full-width
                    // lookalikes rather than deleted.
                    info.name = checkBookName(info.name);
                }
                if (vol_data.has("bid")) {
                    info.id = vol_data.getString("bid");
                }
                if (vol_data.has("iswr")) {
                    // Only the value 1 turns supportEntireDownload on; any other value leaves it
                    // off.
                    int supportEntireDownload = vol_data.getInt("iswr");
                    if (supportEntireDownload == 1) {
                        info.supportEntireDownload = true;
                    }
                }
                if (vol_data.has("wrvd")) {
                    // "wrvd" is read as an int and stored as its decimal string, so a non-integer
                    // value makes the whole parse return null.
                    info.wrvd = Integer.toString(vol_data.getInt("wrvd"));
                }
                if (vol_data.has("vct")) {
                    info.volumeCount = vol_data.getInt("vct");
                }
                if (vol_data.has("vlut")) {
                    info.itemTimestamp = vol_data.getString("vlut");
                }
                if (vol_data.has("fm")) {
                    info.coverUrl = vol_data.getString("fm");
                }
                if (vol_data.has("uat")) {
                    info.UnitAmountType = vol_data.getString("uat");
                }
                if (vol_data.has("cv")) {
                    info.cv = vol_data.getString("cv");
                }
                if (vol_data.has("coid")) {
                    info.coid = vol_data.getString("coid");
                }
                if (vol_data.has("rwy")) {
                    info.rwy = vol_data.getString("rwy");
                }
                if (vol_data.has("woid")) {
                    info.woid = vol_data.getString("woid");
                }
                if (vol_data.has("heid")) {
                    info.heid = vol_data.getString("heid");
                }
                if (vol_data.has("cheid")) {
                    info.cheid = vol_data.getString("cheid");
                }
                if (vol_data.has("cwoid")) {
                    info.cwoid = vol_data.getString("cwoid");
                }
                if (vol_data.has("cwochid")) {
                    info.cwochid = vol_data.getString("cwochid");
                }
                if (vol_data.has("cprs")) {
                    info.cprs = vol_data.getInt("cprs");
                }
                info.vols = new NBSBookVolumeSet();
                NBSBookVolume vol = new NBSBookVolume();
                if (vol_data.has("bvt")) {
                    vol.bookVolumeType = vol_data.getString("bvt");
                }
                if (vol_data.has("vn")) {
                    vol.name = vol_data.getString("vn");
                }
                if (vol_data.has("ext")) {
                    vol.extName = vol_data.getString("ext");
                }
                if (vol_data.has("vid")) {
                    vol.id = vol_data.getString("vid");
                }
                // OID
                if (vol_data.has("oid")) {
                    // The page's one-based oid becomes a zero-based index: oid 1 gives index 0,
                    // and oid 5 gives index 4.
                    vol.index = vol_data.getInt("oid") - 1;
                }

                if (vol_data.has("isc")) {
                    vol.purchaseType = vol_data.getInt("isc") + 1; // +1 to switch to our api
                }
                info.vols.add(vol);
            }
        } catch (Exception e) {
            info = null;
        }
        return info;
    }

    /**
     * Replaces each of the nine reserved characters with its full-width counterpart at the same
     * position; for example "a/b:c" becomes "a／b：c". A null name throws here, which
     * parseBookInfo's catch turns into a null result.
     */
    private String checkBookName(String path) {
        char[] charcodes = new char[] { '\\', '/', ':', '*', '?', '\"', '<', '>', '|' };
        char[] replaceVoteCode = new char[] { '＼', '／', '：', '＊', '？', '〃', '〈', '〉', '｜' };
        for (int i = 0; i < charcodes.length; i++) {
            if (isFindChar(charcodes[i], path)) {
                path = path.replace(charcodes[i], replaceVoteCode[i]);
            }
        }
        return path;
    }

    /**
     * Matches the character through a one-character string with indexOf, so an empty str gives
     * false.
     */
    private boolean isFindChar(char ch, String str) {
        return (str.indexOf("" + ch) > -1);
    }

    /** 在线书城下载图书 */
    public void readingDownLoadBook(final OnlineResource resource, final int index) {
        // Runs only for a non-null resource whose book info supports whole download. The volumes
        // are cleared and then replaced by the first entry of the record fetched with wrvd, with
        // its index set to the index argument and its name set to the book name, and that single
        // volume is downloaded.
        if (resource != null) {
            final NBSBookInfo bookInfo = OnlineResourceFactory.creatNBSBookInfo(resource);
            if (bookInfo != null && bookInfo.supportEntireDownload) {
                bookInfo.vols.clear();
                bookInfo.name = OnlineResourceFactory.checkBookName(bookInfo.name);
                NBSApiCallback callback = new NBSApiCallback() {
                    @Override
                    public void onFinished(Object object) {
                        if (object != null && object instanceof NBSBookVolumeSet) {
                            final NBSBookVolumeSet volList = (NBSBookVolumeSet) object;
                            if (volList.size() > 0) {
                                volList.get(0).index = index;
                                volList.get(0).name = bookInfo.name;
                                bookInfo.vols.add(volList.get(0));
                                downBook(bookInfo);
                            } else {
                                ChargeCenter.this.showTips(R.string.js_all_error);
                            }
                            // The fetched volume list is saved as bought chapters on a new thread,
                            // whether or not it was empty, once both the book id and the user id
                            // are non-null.
                            final String userId = ApplicationInfo.nbsApi.getUserName();
                            if (bookInfo.id != null && userId != null) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        StorageService.instance().insertBoughtChapters(bookInfo.id, userId, volList, false);
                                    };
                                }.start();
                            }
                        } else {
                            showTips(R.string.js_all_error);
                        }
                    }

                    @Override
                    public void onFailed(final NBSError err) {
                        // The error is handled on the main-looper thread through the handler, with
                        // the object's context.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Context context = mContext;
                                showErr(context, err);
                            }
                        });
                    }

                };
                WaitDialog dialog = new WaitDialog(mContext, true);
                ApplicationInfo.nbsApi.getBookVolumeRecord(mContext, bookInfo.wrvd, callback, dialog);
            }
        }
    }

    public void showDlg(final String method, String body) {
        // The body is treated as HTML, so tags in it are rendered in the dialog text.
        Spanned temp = Html.fromHtml(body);
        UIFactory.showConfirmDlg((Activity) mContext, 0, temp, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The two buttons report the same method name to the page, with 1 for the first
                // and 0 for the second.
                wapListener.onDlg(method, 1);
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                wapListener.onDlg(method, 0);
            }
        });
    }

    /** 批量下载图书请求: 从当前章起下载 json 的 count 章(收费章节先购买) **/
    public void BatchChapterDownload(String json) {
        // The chapter count comes from the "count" key and is 0 when it is absent or the JSON
        // cannot be read. The oid written into the request is the zero-based index, so a page oid
        // of 5 goes out as 4; the name is URL-encoded and isFree is 0.
        NBSBookInfo info = parseBookInfo(json);
        if (info != null && info.vols != null && info.vols.size() > 0) {
            NBSBookVolume vol = info.vols.get(0);
            int count = 0;
            try {
                count = new JSONObject(json).optInt("count");
            } catch (Exception e) {
            }
            String desc = String.format(
                    "{\"oid\":%s,\"bid\":%s,\"bn\":%s,\"count\":\"%s\",\"isFree\":0,\"svid\":%s,\"cv\":\"%s\",\"coid\":\"%s\",\"rwy\":\"%s\"}",
                    vol.index, info.id, URLEncoder.encode(info.name), count, vol.id,
                    info.cv, info.coid, info.rwy);
            if (bacthDown != null) {
                bacthDown.onBookStoreBKDetailDown(desc, info);
            }
        } else {
            showTips(R.string.json_error_txt);
        }
    }

    /** 图书收费=0的批量下载 **/
    public void BacthChapterFree(String json) {
        NBSBookInfo info = parseBookInfo(json);
        if (info != null && info.vols != null && info.vols.size() > 0) {
            // The free batch request always sends oid 0, count "0", isFree 2 and svid 0, together
            // with the book's id, encoded name, cv, coid and rwy.
            String desc = String.format(
                    "{\"oid\":%s,\"bid\":%s,\"bn\":%s,\"count\":\"0\",\"isFree\":2,\"svid\":%s,\"cv\":\"%s\",\"coid\":\"%s\",\"rwy\":\"%s\"}",
                    0, info.id, URLEncoder.encode(info.name), 0, info.cv, info.coid, info.rwy);
            if (bacthDown != null) {
                bacthDown.onBookStoreBKDetailDown(desc, info);
            }
        } else {
            showTips(R.string.json_error_txt);
        }
    }

    /** 图书收费=0的批量下载 **/
    public void batchWithoutCopyrightChapter(NBSBookInfo info, int isFree, int startID, boolean isOnlinBookStore,
            NBSApiCallback callBack) {
        // Download defaults are set on bacthDown before the download from startID begins; with a
        // null bacthDown nothing happens.
        if (bacthDown != null) {
            // 设置批量下载的一些初始值
            setBookInfos(isFree, startID, info.name, info.id);
            bacthDown.withoutCopyRightChapterDownload(startID, isFree, info, isOnlinBookStore, callBack);
        }
    }

    // 设置批量下载默认值
    public void setBookInfos(int defaultNum, int startID, String bookName, String bookID) {
        // Of the four arguments, only defaultNum and bookName are passed on to bacthDown.
        bacthDown.setDefaultNum(defaultNum);
        bacthDown.setBookName(bookName);
    }

    /** 刷新用户信息 **/
    public final void refreshUserInfo() {
        // The profile is updated only when a current user profile exists.
        if (UserProfileManageService.currentUserProfile() != null) {
            UserProfileManageService.updateProfile(mContext, true);
        }
    }

    public final void immediatelyRead(String bid, String chnID, String chnName, String chnROW) {
        // 立即阅读
        FenTuiBookUtil bookUtil = new FenTuiBookUtil(mContext);
        // The helper gets this ChargeCenter and the channel values before it opens the book by
        // bid.
        bookUtil.setTool(this);
        bookUtil.setChannl(chnID, chnName, chnROW);
        bookUtil.openFentuiBook(bid);
    }

    /** 静默下载后续章节 **/
    public void invisibleDownloadChapter(int oid, final OnlineResourceItem item, final OnlineResource resoucre) {
        // Stops without a message when offline or not logged in. Only an oid before the last item
        // goes on: with 10 items, oid 8 proceeds and oid 9 stops.
        Context mContext = this.mContext;
        if (!AndroidHardware.networkIsAvailable(mContext)) {
            return;
        }
        if (!ApplicationInfo.logined(mContext))
            return;
        if (oid < resoucre.getItemCount() - 1) {
            resoucre.getItem(oid);
            final String bid = resoucre.id;
            final String bn = resoucre.name;
            final String svid = item.id;
            final String svn = item.title;
            final int soid = item.index;
            final int count = resoucre.getItemCount();
            // A new OffOnlineDownloadCharge is built for each call, and this local charge hides
            // the shared field of the same name.
            final OffOnlineDownloadCharge charge = new OffOnlineDownloadCharge(mContext);
            NBSApiCallback callback = new NBSApiCallback() {
                @Override
                public void onFinished(Object remember) {
                    ChargeRemember choice = (ChargeRemember) remember;
                    // Downloads only when the remembered default count is above 1 and the remember
                    // value is positive; in any other case the callback does nothing.
                    if (choice.num > 1 && choice.remember > 0) {// 选择购买只将“默认选项”置为默认方式
                        SubscribeChapterInfo subInfo = new SubscribeChapterInfo(soid, bid, bn, svid, svn);
                        subInfo.setMaxCount(count);
                        charge.setSubscribeInfo(subInfo);
                        charge.setDefaultNum((int) choice.num);
                        // 静默下载在这里处理
                        charge.onOffOnlineReadDown(null);
                    }
                }
            };
            charge.readDefaultDownloadNumber(bid, callback, null);
        }
    }

    /** 处理WAP js 签到通知 **/
    public final void notifySignOk() {
        // Sets the sign state on the SignManager singleton.
        SignManager.getInstance().setSignState(true);
    }

    /** 关闭页面 **/
    public final void Close() {
        // Any exception, including a ClassCastException from a non-Activity context, is ignored.
        try {
            ((Activity) mContext).finish();
        } catch (Exception e) {
        }
    }

    /**
     * Request code for the store page opened by perfectComment.
     */
    public static final int PERFECT_COMMENT = 8601;
    public static String perfect_comment_id;

    /** 完价评论 */
    public final void perfectComment(String app_id) {
        // The id is kept both in the static field and in the "user_data" preferences before the
        // store page opens; exceptions and Errors thrown by the launch are swallowed.
        perfect_comment_id = app_id;
        StorageService.writePreferences(mContext, "user_data", "perfect_comment_id",
                perfect_comment_id);
        try {
            Uri uri = Uri.parse("market://details?id=com.torsaza.framework");
            Intent it = new Intent();
            it.setAction("android.intent.action.VIEW");
            it.setData(uri);
            ((Activity) mContext).startActivityForResult(it, PERFECT_COMMENT);
        } catch (Exception e) {
        } catch (Error e) {

        }
    }

    /** 打开章节目录 **/
    public final void openBookVolume(String json) {
        // The raw JSON is passed to the chapter page unparsed, with request code 111; mContext
        // must be an Activity.
        Activity activity = (Activity) mContext;
        Intent intent = new Intent(activity, ChapterAcitvity.class);
        intent.putExtra(ChapterAcitvity.INPUT_PARAM_BOOK, json);
        activity.startActivityForResult(intent, 111);
    }

    public final void wholeNetSearch(String json) {
        NBSBookInfo info = parseBookInfo(json);
        // The search dialog opens only when the JSON parses and carries a non-empty book name.
        if (info != null && !StringUtil.isEmpty(info.name)) {
            WholeNetSearchDiaolog searchDiaolog = new WholeNetSearchDiaolog(mContext);
            searchDiaolog.setBookInfo(info);
            searchDiaolog.show();
        }
    }

    public final void OpenNativalVolume(String json) {
    }

    /** 获得第三方书籍章节列表 **/
    public NBSBookInfo fixBookInfoVolumCount(NBSBookInfo bookInfo) {
        // Only cprs 3 books change. Flag 1 reads the list by woid and every other flag reads it by
        // heid. _chapternum is updated whenever a set is found, but vols, volumeCount and
        // hasCorrecVolumName change only for a non-empty list; for example, a set holding 120
        // volumes gives volumeCount 120.
        if (bookInfo != null && bookInfo.cprs == 3) {
            ThridPartyBookVolumeSet tpbvs = null;
            if (ThridPartyStaticManger.getReaderFlag() == 1) {
                tpbvs = ThridPartyStaticManger.GetWoBookVolums(bookInfo.woid);
            } else {
                tpbvs = ThridPartyStaticManger.getHeBookVolumLists(bookInfo.heid);
            }
            if (tpbvs != null) {
                NBSBookVolumeSet bookVolumeSet = tpbvs.getBookVolumList();
                _chapternum = tpbvs.getNum();
                if (bookVolumeSet != null && bookVolumeSet.size() > 0) {
                    bookInfo.hasCorrecVolumName = true;
                    bookInfo.vols = bookVolumeSet;
                    bookInfo.volumeCount = _chapternum;
                }
            }
        }
        return bookInfo;
    }

    /** 会员 **/
    public void applyMember() {
        // The VIP purchase page URL comes from getWapUrl and opens with empty extra strings.
        String url = ApplicationInfo.nbsApi.getWapUrl(mContext, "VipBuySdk");
        WAPActivity.openWAP(mContext, url, "", "");

    }

    public void goToOneShareDetail(String url, String title) {
        if (url != null) {
            // Adds a query string with "?", so ".../detail" becomes
            // ".../detail?utype=1&appid=4&uid=<user id>"; a null url stays null.
            url = url + "?utype=1&" + "appid=4&" + "uid=" + ApplicationInfo.nbsApi.getUserID();
        }
        // The title is passed through a static field before the page opens.
        WebBookListActivity.oneShareSiteTitle = title;
        WebBookListActivity.open((Activity) mContext, url, null, null, R.string.recent_page_book_store);
    }

    public void goToOneShareScoreDetail() {
        String url = ApplicationInfo.nbsApi.getScoreAddInfoUrl(mContext);
        WebBookListActivity.open((Activity) mContext, url, null, null, R.string.recent_page_book_store);

    }

    public void returnToHome(boolean isSuccess) {
        Context tempContext = this.mContext;
        // Only a WebBookListActivity context is finished: with result 2004 on success and 2005
        // otherwise. For any other context nothing happens.
        if (tempContext instanceof WebBookListActivity) {
            WebBookListActivity oneShareSite = (WebBookListActivity) tempContext;
            if (isSuccess) {
                oneShareSite.setResult(2004);
            } else {
                oneShareSite.setResult(2005);
            }
            oneShareSite.finish();
        }
    }

}
