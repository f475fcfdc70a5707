package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ReadHistoryData;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.DiskImgSoftRefMap;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.widget.PopMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The shelf's operations: local covers, the manage menu (list or grid style, import, refresh)
 * and the commands on a long-pressed book (delete). The shelf is told through RefreshCallBack.
 */
public class AllBookShelfOperation {

    public interface RefreshCallBack {
        /** 重新读取书架 */
        void refreshShelf();

        /** 切换列表/网格样式 */
        void refreshStyle(boolean isList);

        /** 管理菜单关闭（true）或打开（false）时隐藏/显示遮罩 */
        void hideBack(boolean hide);
    }

    private static final String[] COVER_EXTS = {".jpg", ".jpeg", ".png"};

    private final Context mContext;

    private RefreshCallBack callBack;

    private ReadHistory history;

    private ListDataModel dataModel;

    private int position = -1;

    private boolean isCloud;

    public AllBookShelfOperation(Context context) {
        this.mContext = context;
    }

    public void setRefreshCallBack(RefreshCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Remembers the shelf's data and the position the next command applies to.
     */
    public void setDatas(ReadHistory history, ListDataModel dataModel, int position, boolean isCloud) {
        this.history = history;
        this.dataModel = dataModel;
        this.position = position;
        this.isCloud = isCloud;
    }

    /**
     * The path of a cover image kept beside a local book: "name.jpg/.jpeg/.png" next to
     * "name.ext", or "cover.jpg/.jpeg/.png" in the same folder. Null when there is none.
     */
    public String getCover(String dirPath, String fileName, String ext) {
        if (dirPath == null || fileName == null) {
            return null;
        }
        String base = fileName;
        if (ext != null && fileName.toLowerCase().endsWith("." + ext.toLowerCase())) {
            base = fileName.substring(0, fileName.length() - ext.length() - 1);
        }
        for (String e : COVER_EXTS) {
            File f = new File(dirPath, base + e);
            if (f.isFile()) {
                return f.getAbsolutePath();
            }
        }
        for (String e : COVER_EXTS) {
            File f = new File(dirPath, "cover" + e);
            if (f.isFile()) {
                return f.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * The shelf came back on screen: a logged-in user's cloud shelf is synced (the shelf is
     * refreshed when it arrives), otherwise the shelf is read again.
     */
    public void onFocus() {
        String userName = ApplicationInfo.nbsApi != null ? ApplicationInfo.nbsApi.getUserName() : null;
        if (userName != null && mContext instanceof Activity) {
            SyncUtil.getInstance().sync((Activity) mContext, userName, false, true);
        } else if (callBack != null) {
            callBack.refreshShelf();
        }
    }

    /**
     * Covers and read progress may have changed (after reading or downloading): the cached cover
     * images are dropped and the cloud shelf is synced (the progress uploaded), or the shelf read
     * again.
     */
    public void refreshFaceBook() {
        DiskImgSoftRefMap.getInstance().free();
        SyncUtil.getInstance().setIsNeedRefresh(true);
        onFocus();
    }

    public void onMenuCmd(int cmd) {
        if (cmd == R.string.TBI_Import) {
            ReadHistoryData.getInstance().openLocalBook(mContext);
        } else if (cmd == R.string.recent_page_delete) {
            deleteSelected();
        } else if (cmd == R.string.common_web_refresh) {
            if (callBack != null) {
                callBack.refreshShelf();
            }
        }
    }

    /**
     * Removes the book at the remembered position from the shelf: a cloud book from the user's
     * cloud shelf (on the server, then locally), a local book from the reading history.
     */
    private void deleteSelected() {
        if (dataModel == null || position < 0 || position >= dataModel.size()) {
            return;
        }
        ListItem item = dataModel.get(position);
        if (item == null || !(item.tag instanceof BookUrl)) {
            return;
        }
        final BookUrl rec = (BookUrl) item.tag;
        final List<BookUrl> urls = new ArrayList<BookUrl>();
        urls.add(rec);
        if (item.isCloud || isCloud) {
            final String userName = ApplicationInfo.nbsApi != null
                    ? ApplicationInfo.nbsApi.getUserName() : null;
            if (userName == null) {
                return;
            }
            ApplicationInfo.nbsApi.deleteCloudBookShelf(mContext, new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    StorageService.instance().deleteCloudMoreRecord(userName, urls);
                    removeFromHistory(rec);
                    refreshOnUiThread();
                }

                @Override
                public void onFailed(NBSError err) {
                    showErr(mContext, err);
                }
            }, null, String.valueOf(rec.netRecodId));
        } else {
            StorageService.instance().deleteReadHistory(urls);
            removeFromHistory(rec);
            refreshOnUiThread();
        }
    }

    private void removeFromHistory(BookUrl rec) {
        if (history != null && history.records != null) {
            history.records.remove(rec);
        }
    }

    private void refreshOnUiThread() {
        if (callBack == null) {
            return;
        }
        if (mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callBack.refreshShelf();
                }
            });
        } else {
            callBack.refreshShelf();
        }
    }

    /**
     * The manage menu under the title bar's more button: switch list/grid, import books, refresh.
     * While it is open the shelf is masked (hideBack(false)).
     */
    public void showDialog(final boolean isList, ImageView moreBtn) {
        final int[] cmds = {0, R.string.TBI_Import, R.string.common_web_refresh};
        CharSequence[] texts = {isList ? "网格模式" : "列表模式",
                mContext.getText(R.string.TBI_Import), mContext.getText(R.string.common_web_refresh)};
        PopMenu menu = new PopMenu(mContext);
        menu.setScaleWidth(3f);
        menu.setItems(texts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    if (callBack != null) {
                        callBack.refreshStyle(!isList);
                    }
                } else {
                    onMenuCmd(cmds[which]);
                }
            }
        });
        menu.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callBack != null) {
                    callBack.hideBack(true);
                }
            }
        });
        if (callBack != null) {
            callBack.hideBack(false);
        }
        menu.showAsDropDown(moreBtn);
    }
}
