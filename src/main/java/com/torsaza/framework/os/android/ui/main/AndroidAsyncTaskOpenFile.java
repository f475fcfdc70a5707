/*
 * Opens a document for an AndroidKJViewer on a background thread and hands the result back on the
 * UI thread. onPreExecute marks the viewer as loading and records currentFilePath before
 * openDocument runs in doInBackground. onPostExecute clears the loading state. It then closes the
 * document if the activity is going away, or otherwise passes it to setDocument and reports the
 * outcome through changeOpenFileStatus. Instances are created only through openFile, which drops
 * the request when viewer is null.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.os.AsyncTask;

import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * 在后台线程打开文档，打开后在界面线程交给阅读器。阅读器在打开期间处于数据加载状态。
 */
public class AndroidAsyncTaskOpenFile extends AsyncTask<Void, Void, IDocument> {
    private final Activity activity;
    private final AndroidKJViewer viewer;
    private final String filePath;
    private final Bookmark bookmark;
    private final int opCmdId;

    private AndroidAsyncTaskOpenFile(Activity activity, AndroidKJViewer viewer, String filePath, Bookmark bookmark,
            int opCmdId) {
        this.activity = activity;
        this.viewer = viewer;
        this.filePath = filePath;
        this.bookmark = bookmark;
        this.opCmdId = opCmdId;
    }

    /**
     * 开始打开文件 filePath，bookmark 为 null 时从上次读到的位置开始。
     */
    public static void openFile(Activity activity, AndroidKJViewer viewer, String filePath, Bookmark bookmark,
            int opCmdId) {
        if (viewer == null) {
            return;
        }
        new AndroidAsyncTaskOpenFile(activity, viewer, filePath, bookmark, opCmdId).execute();
    }

    @Override
    protected void onPreExecute() {
        viewer.setInDataLoading(true);
        // currentFilePath is set before loading starts, so views that read it during the load,
        // such as the EPUB and HTML hosts, already see the new path.
        viewer.currentFilePath = filePath;
    }

    @Override
    protected IDocument doInBackground(Void... params) {
        // Any exception is logged and becomes a null document, which setDocument then receives
        // like any other result.
        try {
            return viewer.openDocument(filePath, bookmark);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(IDocument doc) {
        // Loading is cleared before the activity check, so the viewer leaves the loading state
        // even when the result is thrown away.
        viewer.setInDataLoading(false);
        // 打开期间阅读器已退出时只关闭文档
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            if (doc != null) {
                doc.close();
            }
            return;
        }
        // changeOpenFileStatus receives the inverse of setDocument's result: true when the
        // document was not accepted.
        boolean ok = viewer.setDocument(doc, filePath, opCmdId);
        viewer.changeOpenFileStatus(!ok);
    }
}
