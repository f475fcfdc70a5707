/*
 * Handles the He reader login and chapter list for the rest of the app. Login runs in this order:
 * show the wait dialog, take the config from ThridPartyStaticManger or fetch it, send the SMS,
 * then let ThridPartyStaticManger.setTimer check the result. loginFinished then hides the dialog
 * and calls both listeners. The wait dialog set by setLoginProDlg is used for one login only.
 * Chapter lists become NBSBookVolumeSet objects, cached in ThridPartyStaticManger and
 * StorageService and delivered through the main-thread handler. saveChapterContent writes a
 * chapter into the open text document's online resource.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.BookList;
import com.torsaza.framework.os.android.model.data.HeReaderConfigInfo;
import com.torsaza.framework.os.android.model.data.MySpaceData;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.StringUtil;

import java.util.List;

/**
 * Singleton for the He reader (China Mobile): the SMS login, the login check, the chapter list
 * and saving chapter content, through RuqestUtlisHeReader. Results reach the NBSApiCallback /
 * INBSApiCallback listeners on the main thread.
 */
public class ChareCenterHeReaderManger extends AbstractChareCenterReaderManger {

    /**
     * Created lazily under the class lock in getInstance and kept for the life of the process,
     * together with the login dialog it holds.
     */
    private static ChareCenterHeReaderManger _instance = null;
    /**
     * Bound to the main looper, so work posted from network callbacks runs on the UI thread, where
     * the dialogs and listeners are used.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    // 登录过程中显示的等待框，登录结束后隐藏
    private WaitDialog _loginProDlg;

    private ChareCenterHeReaderManger() {
    }

    public static synchronized ChareCenterHeReaderManger getInstance() {
        if (_instance == null) {
            _instance = new ChareCenterHeReaderManger();
        }
        return _instance;
    }

    public void setLoginProDlg(WaitDialog dialog) {
        _loginProDlg = dialog;
    }

    /** 获取和阅读短信登录的配置（短信号码、内容、验证参数） */
    public void getHeReaderConfig(IHttpCallback callback) {
        RuqestUtlisHeReader.getHeReaderConfigInfo(callback);
    }

    /**
     * 验证短信登录是否成功。callback gets the MySpaceData of the logged-in user, or null when
     * there is no login config or the server does not report a logged-in number.
     */
    public void validateSmsLogin(final IHttpCallback callback) {
        HeReaderConfigInfo config = ThridPartyStaticManger.getHeReaerConfigInfo();
        if (config == null) {
            // With no stored config the callback runs at once on the caller's thread, not through
            // the handler.
            callback.onFinished(null);
            return;
        }
        RuqestUtlisHeReader.getLoginVlalidate(config.getRm(), config.getRedirect_uri(), new IHttpCallback() {
            @Override
            public void onFinished(Object result) {
                // Only a MySpaceData with a non-empty msisdn counts as a login. Any other result,
                // including an empty number, is reported as null.
                if (result instanceof MySpaceData && !StringUtil.isEmpty(((MySpaceData) result).getMsisdn())) {
                    callback.onFinished(result);
                } else {
                    callback.onFinished(null);
                }
            }

            @Override
            public void onError(Object error) {
                callback.onError(error);
            }
        });
    }

    /**
     * 发送登录短信，10 秒后验证登录结果（ThridPartyStaticManger.setTimer）。The verify status is
     * 102 while waiting. Both listeners get null after a successful login and "error" after a
     * failed one; loginComplete is the page's listener, finishCallback the opener's.
     */
    public void sendSmsLongin(final Context context, final INBSApiCallback loginComplete,
            final NBSApiCallback finishCallback) {
        // The dialog is shown before the config check, so it is also visible while a missing
        // config is being fetched.
        showLoginDlg();
        HeReaderConfigInfo config = ThridPartyStaticManger.getHeReaerConfigInfo();
        if (isSmsConfig(config)) {
            sendLoginSms(context, config, loginComplete, finishCallback);
            return;
        }
        // 没有登录配置时先向服务器获取
        getHeReaderConfig(new IHttpCallback() {
            @Override
            public void onFinished(final Object result) {
                // Posted to the main thread because sendLoginSms and loginFinished touch the
                // dialog and call UI listeners.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result instanceof HeReaderConfigInfo && isSmsConfig((HeReaderConfigInfo) result)) {
                            // The fetched config is stored, so the next login skips the fetch.
                            ThridPartyStaticManger.setHeReaerConfigInfo((HeReaderConfigInfo) result);
                            sendLoginSms(context, (HeReaderConfigInfo) result, loginComplete, finishCallback);
                        } else {
                            // notify is true because no timer will run to report the status, so
                            // the failure must be broadcast here.
                            loginFinished(context, "error", loginComplete, finishCallback, true);
                        }
                    }
                });
            }

            @Override
            public void onError(Object error) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginFinished(context, "error", loginComplete, finishCallback, true);
                    }
                });
            }
        });
    }

    private boolean isSmsConfig(HeReaderConfigInfo config) {
        return config != null && !StringUtil.isEmpty(config.getSmsNumber()) && !StringUtil.isEmpty(config.getSmsContent());
    }

    private void sendLoginSms(final Context context, HeReaderConfigInfo config, final INBSApiCallback loginComplete,
            final NBSApiCallback finishCallback) {
        try {
            // The verifying status is set before the send, so anything reading
            // VerifySuccessBroadcast during the wait sees a login in progress.
            VerifySuccessBroadcast.setVerifyStatus(VerifySuccessBroadcast.STATUS_VERIFYING);
            SmsManager.getDefault().sendTextMessage(config.getSmsNumber(), null, config.getSmsContent(), null, null);
        } catch (Exception e) {
            // 没有短信权限或没有 SIM 卡：登录失败
            loginFinished(context, "error", loginComplete, finishCallback, true);
            return;
        }
        // setTimer sets the status to 100 or 101 and notifies VerifySuccessBroadcast itself.
        ThridPartyStaticManger.setTimer(context, new NBSApiCallback() {
            @Override
            public void onFinished(final Object result) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // notify is false because setTimer has already set and announced the
                        // status. Notifying here would overwrite it with a failure.
                        loginFinished(context, result, loginComplete, finishCallback, false);
                    }
                });
            }
        });
    }

    private void loginFinished(Context context, Object result, INBSApiCallback loginComplete,
            NBSApiCallback finishCallback, boolean notify) {
        // Only failures that occur before the timer starts set and broadcast the failed status
        // here.
        if (notify) {
            VerifySuccessBroadcast.setVerifyStatus(VerifySuccessBroadcast.STATUS_FAILED);
            VerifySuccessBroadcast.completeNotify(context);
        }
        // The dialog is hidden before the listeners run, so they are free to show their own UI.
        hideLoginDlg();
        if (loginComplete != null) {
            loginComplete.onFinished(result);
        }
        if (finishCallback != null) {
            finishCallback.onFinished(result);
        }
    }

    private void showLoginDlg() {
        if (_loginProDlg != null) {
            _loginProDlg.setMessage("和阅读登录中...");
            if (!_loginProDlg.isShowing()) {
                _loginProDlg.show();
            }
        }
    }

    private void hideLoginDlg() {
        if (_loginProDlg != null && _loginProDlg.isShowing()) {
            _loginProDlg.hide();
        }
        // Always cleared, so a later login shows no dialog unless setLoginProDlg is called again
        // first.
        _loginProDlg = null;
    }

    /**
     * 获取和阅读书籍目录。The chapters become an NBSBookVolumeSet (each volume's bid is the He book
     * id, so getHeBookVolumLists finds it), kept in ThridPartyStaticManger and the HEBOOKLIST
     * table; callback gets the set, or null when the request fails.
     *
     * @param showDialog show dialog while loading
     * @param isAddShelf also record the chapter count on the shelf record of the book
     */
    public void getHeReaderBookList(final NBSBookInfo bookInfo, String orderType, final String page,
            final String pageSize, boolean showDialog, final boolean isAddShelf, final NBSApiCallback callback,
            final WaitDialog dialog) {
        if (showDialog && dialog != null) {
            dialog.show();
        }
        // bookInfo must not be null. Its heid is the He book id sent with the request.
        RuqestUtlisHeReader.getHeReaderBookList(bookInfo.heid, orderType, page, pageSize, new IHttpCallback() {
            @Override
            public void onFinished(Object result) {
                // saveBookList runs in the request callback, before the hop to the main thread;
                // only the delivery and the dialog are posted. Anything that is not a BookList
                // gives null.
                final NBSBookVolumeSet volumes = (result instanceof BookList)
                        ? saveBookList(bookInfo, (BookList) result, page, pageSize, isAddShelf) : null;
                finishBookList(volumes, callback, dialog);
            }

            @Override
            public void onError(Object error) {
                finishBookList(null, callback, dialog);
            }
        });
    }

    private void finishBookList(final NBSBookVolumeSet volumes, final NBSApiCallback callback, final WaitDialog dialog) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.hide();
                }
                if (callback != null) {
                    callback.onFinished(volumes);
                }
            }
        });
    }

    private NBSBookVolumeSet saveBookList(NBSBookInfo bookInfo, BookList bookList, String page, String pageSize,
            boolean isAddShelf) {
        List<BookList.Chapter> chapters = bookList.getChapterList();
        if (chapters == null) {
            return null;
        }
        // 章节序号从所在页的起点算起，例如第 2 页、每页 200 章从 200 开始
        int offset = 0;
        try {
            // A page that does not parse gives offset 0. Page 0 with pageSize 200 gives -200,
            // which the next check raises to 0.
            offset = (Integer.parseInt(page) - 1) * Integer.parseInt(pageSize);
        } catch (NumberFormatException e) {
            offset = 0;
        }
        if (offset < 0) {
            offset = 0;
        }
        NBSBookVolumeSet volumes = new NBSBookVolumeSet();
        for (int i = 0; i < chapters.size(); i++) {
            BookList.Chapter chapter = chapters.get(i);
            NBSBookVolume vol = new NBSBookVolume();
            vol.id = chapter.getChapterId();
            vol.name = chapter.getChapterName();
            vol.index = offset + i;
            vol.bid = bookInfo.heid;
            // Only isFree equal to 1 gives purchaseType 1; any other value gives 2.
            vol.purchaseType = (chapter.getIsFree() == 1) ? 1 : 2;
            vol.iscp = 0;
            volumes.add(vol);
        }
        // The total is never below the chapters known so far. For example, with totalCount 0, page
        // 3 and pageSize 100, a page of 40 chapters gives offset 200 and total 240.
        int total = Math.max(bookList.getTotalCount(), offset + volumes.size());
        // An empty page leaves both caches as they were but still returns an empty set, not null,
        // so the callback can tell "no chapters" from a failed request.
        if (volumes.size() > 0) {
            ThridPartyBookVolumeSet bookVolumeSet = new ThridPartyBookVolumeSet();
            bookVolumeSet.SetBookVolumLists(volumes);
            bookVolumeSet.setNum(total);
            ThridPartyStaticManger.SetHeBookVolums(bookVolumeSet);
            StorageService storage = StorageService.instance();
            if (storage != null) {
                storage.InsertHeReaderColumBookList(bookInfo.heid, _gson.toJson(volumes), total, bookInfo.id, true);
                if (isAddShelf && ApplicationInfo.nbsApi != null) {
                    try {
                        // A bookInfo.id that is not a number skips only the shelf count; the
                        // chapter list is already stored.
                        storage.setBookMaxNum(ApplicationInfo.nbsApi.getUserName(), Long.parseLong(bookInfo.id), total);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return volumes;
    }

    /**
     * 保存和阅读章节内容为单章缓存（与联通阅读相同），已有缓存时不覆盖。The open book is the
     * current document's online resource.
     */
    public void saveChapterContent(String content, NBSBookVolume vol, InnerFileInfo selFile) {
        // Only an open TextDocument whose text file is a KJTextFileKot can take the chapter.
        // Otherwise nothing is saved and nothing is reported.
        if (content == null || vol == null || !(ApplicationInfo.doc instanceof TextDocument)) {
            return;
        }
        TextDocument txtDoc = (TextDocument) ApplicationInfo.doc;
        if (!(txtDoc.getITextFile() instanceof KJTextFileKot)) {
            return;
        }
        OnlineResource res = ((KJTextFileKot) txtDoc.getITextFile()).getOnlineResource();
        String username = ApplicationInfo.nbsApi.getUserName();
        OnlineResourceItem item = new OnlineResourceItem();
        item.id = vol.id;
        item.index = vol.index;
        if (selFile != null) {
            item.innerFilePath = selFile.innerFilePath;
            item.title = selFile.title;
            item.nodeLevel = selFile.nodeLevel;
        } else {
            // Without a selected file, the chapter index serves as the inner path and the volume
            // name as the title; nodeLevel keeps its default.
            item.innerFilePath = Integer.toString(vol.index);
            item.title = vol.name;
        }
        item.purchaseType = vol.purchaseType;
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        item.setCache(content.getBytes());
        item.key = "key" + vol.id;
        // item.index is zero-based (offset + i in saveBookList), and the existence check is passed
        // that index plus one.
        boolean isExit = KOCFileUtil.isSingleKocExist(ApplicationInfo.appContext, username, res.name, item.index + 1);
        if (!isExit) {
            ThridPartyStaticManger.firstItemSave(item, res.name, res.id);
        }
    }
}
