/*
 * Lists the readable books found under a folder and opens one on tap. The folder path arrives in
 * the input bundle and is kept across recreation through onSaveInstanceState. initContentView
 * hands the path to a background task that reuses ImportBook2Activity.scan, and onPostExecute
 * fills books in the same order as the rows shown, so a tap at a position adds that path to the
 * shelf and launches the reader.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.os.android.ui.page.TorsaZaLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 查看文件夹中的书籍: 列出能阅读的书和大小, 点击加入书架并打开.
 */
public class CheckFileActivity extends BaseActivity {
    private static final String INPUT_PARAM_PATH = "IP_CHECK_PATH";

    private String rootPath;
    /**
     * Index-aligned with the list rows; cleared when nothing is found, so there is no path behind
     * the placeholder row.
     */
    private final List<String> books = new ArrayList<String>();
    private ListView listView;

    public static Bundle createInputParam(String path) {
        Bundle param = new Bundle();
        param.putString(INPUT_PARAM_PATH, path);
        return param;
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
        setTitle("查看书籍");
        listView = new ListView(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes books directly because each row was built from books in the
                // same order.
                String path = books.get(position);
                UIFactory.addToShelf(CheckFileActivity.this, path);
                // The book is added to the shelf before the reader starts; -1L and 102 are passed
                // as they stand.
                TorsaZaLauncher.launch(CheckFileActivity.this, path, -1L, 102);
            }
        });
        setContentView(listView);
        new AsyncTask<String, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(String... params) {
                List<String> out = new ArrayList<String>();
                // A null path or one that is not a directory yields an empty list, which
                // onPostExecute turns into the placeholder row.
                if (params[0] != null && new File(params[0]).isDirectory()) {
                    ImportBook2Activity.scan(new File(params[0]), 0, out);
                }
                return out;
            }

            @Override
            protected void onPostExecute(List<String> result) {
                books.clear();
                books.addAll(result);
                List<String> rows = new ArrayList<String>();
                for (String p : books) {
                    rows.add(FileInfo.getFileName(p) + "  (" + sizeText(new File(p).length()) + ")");
                }
                // The placeholder row has no matching path, so the list is disabled to keep a tap
                // from indexing the empty books list.
                if (rows.isEmpty()) {
                    rows.add("没有找到能阅读的书籍");
                    books.clear();
                    listView.setEnabled(false);
                }
                listView.setAdapter(new ArrayAdapter<String>(CheckFileActivity.this,
                        android.R.layout.simple_list_item_1, rows));
            }
        }.execute(rootPath);
    }

    /**
     * Picks the largest unit reached: 2621440 bytes gives "2.5M", 1536 gives "1.5K" and 1023 gives
     * "1023B"; String.format uses the default locale, so the decimal separator can differ.
     */
    static String sizeText(long len) {
        if (len >= 1024 * 1024) {
            return String.format("%.1fM", len / 1048576f);
        }
        if (len >= 1024) {
            return String.format("%.1fK", len / 1024f);
        }
        return len + "B";
    }
}
