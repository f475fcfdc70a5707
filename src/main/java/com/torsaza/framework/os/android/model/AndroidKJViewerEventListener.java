/*
 * Moves an open online book one chapter forward or back. openChapter works out the target index
 * from the document's current inner file and refuses out-of-range moves with a toast. It then
 * takes one of three paths. It may fetch the chapter content through ChareCenterWoReaderManger
 * behind a progress dialog. It may get a reading key through ChapterKeyCharge and open the chapter
 * only once a KeyInfo comes back. Otherwise the TextDocument opens the neighbouring inner file
 * itself. Nothing happens unless the viewer holds a TextDocument backed by a KJTextFileKot.
 */
package com.torsaza.framework.os.android.model;

import android.app.Activity;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineBookDataReqUtil;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.net.charge.ChapterKeyCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterWoReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

/**
 * 在线书（KOT）的章节切换。联通阅读的章节未缓存时先取内容再打开；书城的章节未缓存时先取阅读权限
 * （ChapterKeyCharge，收费章节先询问购买），缓存后再打开；其它章节由文档直接打开。
 */
public class AndroidKJViewerEventListener {
    private final AndroidKJViewer viewer;

    public AndroidKJViewerEventListener(AndroidKJViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * 打开下一章，已是最后一章时提示。
     */
    public void openNextChapter() {
        openChapter(true);
    }

    /**
     * 打开上一章。cmd 为发出的命令（122 或 KOT 书的 175），都回到上一章。
     */
    public void openPrevChapter(int cmd) {
        openChapter(false);
    }

    /**
     * Both directions share this method; next chooses +1 or -1 for the target and which open call
     * runs at the end.
     */
    private void openChapter(boolean next) {
        if (viewer == null || !(viewer.doc instanceof TextDocument)) {
            return;
        }
        TextDocument txtDoc = (TextDocument) viewer.doc;
        if (!(txtDoc.getITextFile() instanceof KJTextFileKot)) {
            return;
        }
        KJTextFileKot kot = (KJTextFileKot) txtDoc.getITextFile();
        OnlineResource res = kot.getOnlineResource();
        Activity activity = viewer.getActivity();
        int target = kot.getCurOpenInnerFileIndex() + (next ? 1 : -1);
        // With 10 items, current index 9 and next, the target is 10, so the end-of-chapter toast
        // shows. At index 0 going back, the target is -1, so the first-chapter toast shows. A null
        // resource also ends here, and no toast is shown without an activity.
        if (res == null || target < 0 || target >= res.getItemCount()) {
            if (activity != null) {
                if (next) {
                    ToastHelper.show(activity, R.string.tips_end_of_chapter, 3000);
                } else {
                    ToastHelper.show(activity, "已经是第一章了");
                }
            }
            return;
        }
        OnlineResourceItem item = res.getItem(target);
        // The content-fetch branch is tried first and needs a non-null item and an activity. The
        // dialog is passed to the manager together with the document, resource, item and
        // direction.
        if (item != null && activity != null && needWoContent(res, item)) {
            ProgressDialog dlg = ProgressDialog.show(activity, null, "正在加载...");
            ChareCenterWoReaderManger.getInstance().getWoContent(txtDoc, res, item, next, viewer, dlg);
        } else if (activity != null && needKey(res, target)) {
            openWithKey(activity, txtDoc, res, target, next);
        } else if (next) {
            txtDoc.openNextInnerFile();
        } else {
            txtDoc.openPrevInnerFile();
        }
    }

    // 联通阅读的书：章节表已在内存且本章还没有缓存文件（文件编号为序号 + 1）
    private boolean needWoContent(OnlineResource res, OnlineResourceItem item) {
        // Requires cprs 3, reader flag 1 and a cached volume list for the book's woid; otherwise
        // the chapter goes through the other paths.
        if (res.cprs != 3 || ThridPartyStaticManger.getReaderFlag() != 1) {
            return false;
        }
        if (ThridPartyStaticManger.GetWoBookVolums(res.woid) == null) {
            return false;
        }
        // With no nbsApi, a null user name is passed to the cache lookup.
        String userName = ApplicationInfo.nbsApi == null ? null : ApplicationInfo.nbsApi.getUserName();
        return !KOCFileUtil.isSingleKocExist(ApplicationInfo.appContext, userName, res.name, item.index + 1);
    }

    // 书城的书（非第三方）：本章不能离线阅读（没有网络时照常打开，打开失败时阅读器提示网络不可用）
    private boolean needKey(OnlineResource res, int index) {
        // Returns false for cprs 3, a missing book id, no nbsApi or no network, so these cases
        // open directly without a key request.
        if (res.cprs == 3 || res.id == null || ApplicationInfo.nbsApi == null
                || !AndroidHardware.networkIsAvailable(ApplicationInfo.appContext)) {
            return false;
        }
        return !KOCFileUtil.canOfflineRead(ApplicationInfo.appContext, ApplicationInfo.nbsApi.getUserName(), res.name,
                res.id, index);
    }

    // 取本章的阅读权限并缓存，取得后再打开；没有权限时 ChapterKeyCharge 询问购买，章节不打开
    private void openWithKey(Activity activity, final TextDocument txtDoc, OnlineResource res, int index,
            final boolean next) {
        // The item may not be loaded yet, so it is filled from the database before the request is
        // built; it can still be null afterwards.
        if (res.getItem(index) == null) {
            OnlineBookDataReqUtil.getInstance().queryResourceItemVolueFromDB(res, index);
        }
        OnlineResourceItem item = res.getItem(index);
        // 章节 id 未知时为 "0"，书城按书号和章节序号找章节
        String vid = (item == null || item.id == null) ? "0" : item.id;
        SubscribeChapterInfo info = new SubscribeChapterInfo(index, res.id, res.name, vid,
                item == null ? null : item.title);
        // The resource's item count is passed along as the chapter total.
        info.setMaxCount(res.getItemCount());
        ChapterKeyCharge charge = new ChapterKeyCharge(activity);
        charge.setSubscribeInfo(info);
        charge.downloadCacheKey(new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                // Any result other than a KeyInfo, including null, leaves the chapter closed. The
                // direction is captured as final, so the callback opens the neighbour chosen
                // earlier.
                if (!(result instanceof KeyInfo)) {
                    return;
                }
                if (next) {
                    txtDoc.openNextInnerFile();
                } else {
                    txtDoc.openPrevInnerFile();
                }
            }
        }, false);
    }
}
