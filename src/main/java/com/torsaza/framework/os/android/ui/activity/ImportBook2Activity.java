/*
 * Finds readable books in a folder tree and adds the ones the user keeps checked to the shelf.
 * startScan runs scan in a background task, then shows each found file name in a multiple-choice
 * list with every row pre-checked; found holds the paths in the same order as the rows.
 * importChecked adds checked paths and adds their number to importedCount, which setResult turns
 * into RESULT_OK or RESULT_CANCELED. scan is also reused by CheckFileActivity.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileFactory;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.PluginUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 导入本地书籍: 在指定文件夹(含子文件夹)中找出能阅读的书, 勾选后加入书架.
 * 导入了书时返回 RESULT_OK, 书架据此刷新.
 */
public class ImportBook2Activity extends BaseActivity {
    private static final String INPUT_PARAM_PATH = "IP_IMPORT_PATH";
    /** 扫描的最大深度 */
    private static final int MAX_DEPTH = 6;

    private String rootPath;
    /**
     * Same order as the list rows, so row i maps to found.get(i).
     */
    private final List<String> found = new ArrayList<String>();
    private ListView listView;
    private TextView tipView;
    /**
     * Accumulates across clicks; only a positive total makes the result RESULT_OK.
     */
    private int importedCount = 0;

    public static Bundle createInputParam(String path) {
        Bundle param = new Bundle();
        param.putString(INPUT_PARAM_PATH, path);
        return param;
    }

    /** 是否是能导入的书: 阅读器能打开的非图片文件, 或有插件支持 */
    static boolean isBookFile(String path) {
        // A file without an extension is rejected before the plugin check; the extension is
        // upper-cased for the KJFileFactory checks, so "txt" and "TXT" are treated alike, while
        // the plugin check gets the full path.
        String ext = FileInfo.getFileExeName(path);
        if (ext == null) {
            return false;
        }
        ext = ext.toUpperCase();
        return (KJFileFactory.isKJFile(ext) && !KJFileFactory.isPicFile(ext)) || PluginUtil.isSupported(path);
    }

    static void scan(File dir, int depth, List<String> out) {
        // listFiles returns null when the folder cannot be read, so that folder is skipped without
        // error.
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            // Hidden files and hidden folders are skipped, so nothing under a hidden folder is
            // searched.
            if (f.isHidden()) {
                continue;
            }
            if (f.isDirectory()) {
                // Only directories are depth-checked, so files at the deepest level are still
                // collected.
                if (depth < MAX_DEPTH) {
                    scan(f, depth + 1, out);
                }
            } else if (isBookFile(f.getAbsolutePath())) {
                out.add(f.getAbsolutePath());
            }
        }
    }

    @Override
    protected void parseInputParam(Bundle savedInstanceState) {
        rootPath = savedInstanceState.getString(INPUT_PARAM_PATH);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(INPUT_PARAM_PATH, rootPath);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle("导入书籍");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        tipView = new TextView(this);
        tipView.setPadding(16, 16, 16, 16);
        tipView.setText("正在查找书籍…");
        root.addView(tipView);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button btn = new Button(this);
        btn.setText("导入选中的书籍");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importChecked();
            }
        });
        root.addView(btn);
        setContentView(root);
        startScan();
    }

    private void startScan() {
        new AsyncTask<String, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(String... params) {
                List<String> out = new ArrayList<String>();
                if (params[0] != null) {
                    File dir = new File(params[0]);
                    if (dir.isDirectory()) {
                        scan(dir, 0, out);
                    }
                }
                return out;
            }

            @Override
            protected void onPostExecute(List<String> result) {
                found.clear();
                found.addAll(result);
                List<String> names = new ArrayList<String>();
                for (String p : found) {
                    names.add(FileInfo.getFileName(p));
                }
                listView.setAdapter(new ArrayAdapter<String>(ImportBook2Activity.this,
                        android.R.layout.simple_list_item_multiple_choice, names));
                // Every row starts checked, so importing at once adds all found books.
                for (int i = 0; i < found.size(); i++) {
                    listView.setItemChecked(i, true);
                }
                // With a null path or one that is not a folder, the count shown is 0.
                tipView.setText("找到 " + found.size() + " 本书: " + rootPath);
            }
        }.execute(rootPath);
    }

    private void importChecked() {
        int count = 0;
        // Checked state is read by index, relying on rows and found sharing order.
        for (int i = 0; i < found.size(); i++) {
            if (listView.isItemChecked(i)) {
                UIFactory.addToShelf(this, found.get(i));
                count++;
            }
        }
        importedCount += count;
        ToastHelper.show(this, "已导入 " + count + " 本书");
        // With nothing checked the screen stays open so the user can choose again; the toast still
        // reports 0.
        if (count > 0) {
            finish();
        }
    }

    @Override
    protected int setResult(Bundle param) {
        // Depends on the running total, not only on the last click.
        return importedCount > 0 ? RESULT_OK : RESULT_CANCELED;
    }
}
