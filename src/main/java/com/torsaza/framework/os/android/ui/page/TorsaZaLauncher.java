/*
 * Starts the TorsaZaApp reading activity for a book file. It passes the path and book id as intent
 * extras and waits for a result under the caller's request code.
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.content.Intent;

import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 启动阅读界面
 */
public final class TorsaZaLauncher {

    private TorsaZaLauncher() {
    }

    /**
     * 打开阅读界面读 bookPath. bookId 为网络书的 id, 本地书为 -1; 阅读界面关闭后结果按 requestCode 返回给 activity.
     */
    public static void launch(Activity activity, String bookPath, long bookId, int requestCode) {
        // A null activity or an empty path returns silently, with no error.
        if (activity == null || StringUtil.isEmpty(bookPath)) {
            return;
        }
        Intent intent = new Intent(activity, TorsaZaApp.class);
        intent.putExtra(TorsaZaApp.EXTRA_FILE_PATH, bookPath);
        intent.putExtra(TorsaZaApp.EXTRA_BOOK_ID, bookId);
        activity.startActivityForResult(intent, requestCode);
    }
}
