package com.torsaza.framework.os.android.model;

import android.app.Activity;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.net.util.KOCFileUtil;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterWoReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

/**
 * 在线书（KOT）的章节切换。联通阅读的章节未缓存时先取内容再打开，其它章节由文档直接打开。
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
        if (item != null && activity != null && needWoContent(res, item)) {
            ProgressDialog dlg = ProgressDialog.show(activity, null, "正在加载...");
            ChareCenterWoReaderManger.getInstance().getWoContent(txtDoc, res, item, next, viewer, dlg);
        } else if (next) {
            txtDoc.openNextInnerFile();
        } else {
            txtDoc.openPrevInnerFile();
        }
    }

    // 联通阅读的书：章节表已在内存且本章还没有缓存文件（文件编号为序号 + 1）
    private boolean needWoContent(OnlineResource res, OnlineResourceItem item) {
        if (res.cprs != 3 || ThridPartyStaticManger.getReaderFlag() != 1) {
            return false;
        }
        if (ThridPartyStaticManger.GetWoBookVolums(res.woid) == null) {
            return false;
        }
        String userName = ApplicationInfo.nbsApi == null ? null : ApplicationInfo.nbsApi.getUserName();
        return !KOCFileUtil.isSingleKocExist(ApplicationInfo.appContext, userName, res.name, item.index + 1);
    }
}
