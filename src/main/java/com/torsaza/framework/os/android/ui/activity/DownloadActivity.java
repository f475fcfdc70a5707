/*
 * Shows every stored download task with its progress and lets the user clear finished ones. reload
 * fetches all tasks from StorageService into tasks, and refreshRows rebuilds the display strings
 * that back the adapter. The observer is registered only between onResume and onPause; it reloads
 * on insert or remove and otherwise patches the progress fields of matching tasks in place. Each
 * path that changes tasks ends by calling refreshRows, which keeps rows and tasks in the same
 * order.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.download.DownloadTaskData;
import com.torsaza.framework.os.android.net.download.IDownloadTaskObserver;
import com.torsaza.framework.os.android.net.download.TaskState;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理: 列出所有下载任务的进度和状态, 可清除已完成的任务.
 */
public class DownloadActivity extends BaseActivity {
    /**
     * Replaced only by reload; the observer updates entries in place but never adds or removes
     * them.
     */
    private final List<DownloadTask> tasks = new ArrayList<DownloadTask>();
    /**
     * Backing list of the adapter, one display string per task in the same order as tasks.
     */
    private final List<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;

    private final IDownloadTaskObserver observer = new IDownloadTaskObserver() {
        @Override
        public DownloadTaskData[] getFilterTasks() {
            return null;
        }

        @Override
        public void notify(int op, DownloadTaskData[] data) {
            // Inserted or removed tasks change the list itself, so a full reload from storage
            // replaces patching.
            if (op == DownloadTaskData.OP_INSERTED || op == DownloadTaskData.OP_REMOVED) {
                reload();
                return;
            }
            if (data == null) {
                return;
            }
            for (DownloadTaskData d : data) {
                for (DownloadTask t : tasks) {
                    // Matches by id; only status, lengths and error code are copied, so desc and
                    // url stay as loaded.
                    if (t.id == d.id) {
                        t.status = d.status;
                        t.downloadLength = d.downloadLength;
                        t.resLength = d.resLength;
                        t.errCode = d.errCode;
                    }
                }
            }
            refreshRows();
        }
    };

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle("下载管理");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        emptyView = new TextView(this);
        emptyView.setPadding(24, 24, 24, 24);
        emptyView.setText("没有下载任务");
        root.addView(emptyView);
        ListView lv = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        lv.setAdapter(adapter);
        // Zero height with weight 1 lets the list take the space left between the empty text and
        // the clear button.
        root.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button clear = new Button(this);
        clear.setText("清除已完成的任务");
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageService sto = StorageService.instance();
                if (sto != null) {
                    // When storage is not available nothing is removed, but the list is still
                    // reloaded.
                    sto.removeTasks(TaskState.TASK_STATE_COMPLETE);
                }
                reload();
            }
        });
        root.addView(clear);
        setContentView(root);
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DownloadService ds = DownloadService.instance();
        if (ds != null) {
            // Registered here and removed in onPause so updates arrive only while the screen is in
            // front; reload then picks up changes made while paused.
            ds.addObserver(observer);
        }
        reload();
    }

    @Override
    protected void onPause() {
        DownloadService ds = DownloadService.instance();
        if (ds != null) {
            ds.removeObserver(observer);
        }
        super.onPause();
    }

    private void reload() {
        tasks.clear();
        StorageService sto = StorageService.instance();
        if (sto != null) {
            sto.loadAllTask(tasks);
        }
        refreshRows();
    }

    private void refreshRows() {
        rows.clear();
        for (DownloadTask t : tasks) {
            rows.add((t.desc != null ? t.desc : t.url) + "\n" + statusText(t));
        }
        // The empty text shows only when there are no tasks.
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps the state to a label; a running task with resLength 200 and downloadLength 50 gives
     * "下载中 25%". Multiplying by 100 before dividing keeps the fraction from truncating to 0, and
     * an unknown size (resLength 0 or less) gives the label without a percentage instead of
     * dividing by zero.
     */
    static String statusText(DownloadTask t) {
        switch (t.status) {
            case TaskState.TASK_STATE_COMPLETE:
                return "已完成";
            case TaskState.TASK_STATE_ERROR:
                return "下载失败(" + t.errCode + ")";
            case TaskState.TASK_STATE_RUNNING:
                if (t.resLength > 0) {
                    return "下载中 " + (int) (t.downloadLength * 100L / t.resLength) + "%";
                }
                return "下载中";
            default:
                return "等待中";
        }
    }
}
