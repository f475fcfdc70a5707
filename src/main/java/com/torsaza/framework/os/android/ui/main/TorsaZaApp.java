package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

/**
 * 阅读界面：承载 AndroidKJFileViewFrame，打开意图中的书。
 * 书的路径在附加项 EXTRA_FILE_PATH 中（或 VIEW 意图的 file 地址），网络书 id 在 EXTRA_BOOK_ID 中（本地书为 -1）。
 */
public class TorsaZaApp extends Activity {
    public static final String EXTRA_FILE_PATH = "IP_FILE_PATH";
    public static final String EXTRA_BOOK_ID = "IP_BOOK_ID";

    private AndroidKJFileViewFrame frame;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 阅读界面全屏，显示系统状态栏的设置由 initActivityEnv 处理
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ApplicationInfo.torsazaApp = this;
        ApplicationInfo.initActivityEnv(this, 0);
        handler = new Handler(getMainLooper());
        String filePath = parseIntent(getIntent());
        if (filePath == null && savedInstanceState != null) {
            filePath = savedInstanceState.getString(EXTRA_FILE_PATH);
        }
        frame = new AndroidKJFileViewFrame(this, handler, filePath);
        setContentView(frame);
        // 阅读页广告：取服务器的广告（类型 14）和显示频率，翻页时按频率显示
        AdvertDisplayManager.getInstance().init(frame.getKJViewer().setting);
        AdvertDisplayManager.getInstance().requestDisplayRule(this, frame.getKJViewer());
    }

    // 取意图中的书路径，并记下网络书 id
    private String parseIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        ApplicationInfo.readBookId = intent.getLongExtra(EXTRA_BOOK_ID, -1L);
        // 书架以 file:// 打开本地书; 阅读记录和批注按不带前缀的路径保存
        String path = KJFileUrl.stripScheme(intent.getStringExtra(EXTRA_FILE_PATH));
        if (path == null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null && "file".equals(uri.getScheme())) {
                path = uri.getPath();
            }
        }
        return path;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String filePath = parseIntent(intent);
        if (filePath != null && frame != null) {
            frame.updateView(filePath);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationInfo.torsazaApp = this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (frame != null && frame.getOpenFilePath() != null) {
            outState.putString(EXTRA_FILE_PATH, frame.getOpenFilePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (frame != null) {
            frame.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onSearchRequested() {
        if (frame != null) {
            frame.showSearchBar();
            return true;
        }
        return super.onSearchRequested();
    }

    @Override
    protected void onDestroy() {
        if (frame != null) {
            frame.releaseResource();
            frame = null;
        }
        AdvertDisplayManager.getInstance().releaseAllResource();
        if (ApplicationInfo.torsazaApp == this) {
            ApplicationInfo.torsazaApp = null;
        }
        super.onDestroy();
    }

    /**
     * 询问是否把正在读的书加入书架，确定后调用 callback。
     *
     * @param ask false 时不询问，直接调用 callback
     */
    public void addBookshelfDlg(final NBSApiCallback callback, boolean ask) {
        if (callback == null) {
            return;
        }
        if (!ask) {
            callback.onFinished(null);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("加入书架")
                .setMessage("本书还不在书架中，是否加入书架？")
                .setPositiveButton("加入", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onFinished(Boolean.TRUE);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
