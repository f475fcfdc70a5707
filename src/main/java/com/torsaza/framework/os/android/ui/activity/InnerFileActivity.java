/*
 * Shows the entries of a container file as a one-column list and returns the entry the user taps.
 * The launcher builds the arguments with createInputParam, and parseInputParam reads them back;
 * onSaveInstanceState writes the same keys, so a recreated screen restores the same list.
 * initContentView turns the entries into list rows, and a tap stores the entry in selFile and
 * finishes, after which setResult reports it. The current entry is found by comparing inner paths,
 * gets a "> " prefix and is scrolled into view.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torsaza.framework.model.file.InnerFileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 复合文件(压缩包等)里的文件列表. 选中的文件在 OP_CHOOSE 中返回, 返回码 RESULT_OK.
 */
public class InnerFileActivity extends BaseActivity {
    private static final String INPUT_PARAM_FILES = "IP_INNER_FILES";
    private static final String INPUT_PARAM_CUR_FILE = "IP_CUR_INNER_FILE";
    public static final String OUTPUT_PARAM_CHOOSE = "OP_CHOOSE";

    private ArrayList<InnerFileInfo> files;
    private InnerFileInfo curFile;
    private InnerFileInfo selFile;

    /**
     * The raw ArrayList is stored as a Serializable, and parseInputParam casts it back to a list
     * of InnerFileInfo, so callers should put only such entries in it.
     */
    public static Bundle createInputParam(ArrayList files, InnerFileInfo curFile) {
        Bundle param = new Bundle();
        param.putSerializable(INPUT_PARAM_FILES, files);
        param.putSerializable(INPUT_PARAM_CUR_FILE, curFile);
        return param;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void parseInputParam(Bundle savedInstanceState) {
        files = (ArrayList<InnerFileInfo>) savedInstanceState.getSerializable(INPUT_PARAM_FILES);
        curFile = (InnerFileInfo) savedInstanceState.getSerializable(INPUT_PARAM_CUR_FILE);
        // A missing list becomes an empty one, so initContentView can loop without a null check
        // and simply shows no rows.
        if (files == null) {
            files = new ArrayList<InnerFileInfo>();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(INPUT_PARAM_FILES, files);
        outState.putSerializable(INPUT_PARAM_CUR_FILE, curFile);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle("文件列表");
        List<String> names = new ArrayList<String>();
        int curIndex = -1;
        for (int i = 0; i < files.size(); i++) {
            InnerFileInfo f = files.get(i);
            // An entry without a title is shown by its inner path.
            String name = f.title != null ? f.title : f.innerFilePath;
            // Entries match by inner path, not by object identity. With three entries where the
            // second has curFile's path, curIndex becomes 1 and that row reads "> name". If
            // several entries share the path, every one of them gets the prefix and the last one
            // sets curIndex.
            if (curFile != null && f.innerFilePath != null && f.innerFilePath.equals(curFile.innerFilePath)) {
                curIndex = i;
                name = "> " + name;
            }
            names.add(name);
        }
        ListView lv = new ListView(this);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        if (curIndex >= 0) {
            lv.setSelection(curIndex);
        }
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position can index files directly because names was built in the same order, one
                // row per entry.
                selFile = files.get(position);
                finish();
            }
        });
        setContentView(lv);
    }

    @Override
    protected int setResult(Bundle param) {
        // selFile stays null when the user leaves without tapping, so the result is
        // RESULT_CANCELED and has no OP_CHOOSE entry.
        if (selFile != null) {
            param.putSerializable(OUTPUT_PARAM_CHOOSE, selFile);
            return RESULT_OK;
        }
        return RESULT_CANCELED;
    }
}
