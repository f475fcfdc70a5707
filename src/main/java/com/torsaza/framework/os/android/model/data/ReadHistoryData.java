/*
 * Lazily created singleton that starts the local file picker for adding books and holds a
 * UIListener set by callers. openLocalBook opens the picker in the directory of the last opened
 * book. The picked result returns to the calling Activity under REQUEST_OPEN_LOCAL_BOOK.
 */
package com.torsaza.framework.os.android.model.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.ui.activity.OpenFileActivity;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

/**
 * 书架阅读记录的界面操作：打开本地书籍选择页，并通知书架刷新
 */
public class ReadHistoryData {
    /** 打开本地书籍的请求码，Home2Activity.onActivityResult 据此把所选书籍加入书架 */
    public static final int REQUEST_OPEN_LOCAL_BOOK = 109;

    private static ReadHistoryData instance;
    private UIListener uiListener;

    private ReadHistoryData() {
    }

    public static synchronized ReadHistoryData getInstance() {
        if (instance == null) {
            instance = new ReadHistoryData();
        }
        return instance;
    }

    public void setUIListener(UIListener listener) {
        this.uiListener = listener;
    }

    /**
     * 打开本地书籍选择页，从上次打开的书所在的目录开始。选中的书籍由调用的 Activity 在
     * onActivityResult 中处理。
     */
    public void openLocalBook(Context context) {
        if (context == null) {
            return;
        }
        // 压缩包内的书（x.rar|inner.txt）取压缩包；不是目录（书或已删除的书）取它所在的目录
        String initPath = KJFileUrl.parse(StorageService.readBookPath(context)).filePath;
        // For a saved path /books/a.txt, the path is not a directory, so /books is used.
        if (!FileSystem.dirIsExist(initPath)) {
            initPath = FileInfo.getFilePath(initPath);
        }
        Intent intent = new Intent(context, OpenFileActivity.class);
        intent.putExtras(OpenFileActivity.createInputParam(initPath,
                OpenFileActivity.getFileFormatFilter(OpenFileActivity.FILE_MODE)));
        // Only an Activity can receive the picked result. Any other context starts the picker in a
        // new task, and no result comes back.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_OPEN_LOCAL_BOOK);
        } else {
            // Android requires this flag when an activity is started from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
