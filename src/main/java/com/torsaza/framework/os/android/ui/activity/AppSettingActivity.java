/*
 * Builds a tabbed settings screen inside BaseActivity's content frame. Pages are created on first
 * view by createPage and kept in pages, so edits survive tab switches. Subclasses narrow the
 * screen through getPageTitles, createPage and showClearHistory. Clearing history and restoring or
 * clearing data set historyCleared, which setResult turns into the result code when the activity
 * finishes. The data jobs run on a new thread and return to the UI thread to rebuild the pages.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.GesturePage;
import com.torsaza.framework.os.android.ui.page.KeyboardPage;
import com.torsaza.framework.os.android.ui.page.ScreenSettingPage;
import com.torsaza.framework.os.android.ui.page.seting.AssistantPage;
import com.torsaza.framework.os.android.ui.page.seting.OtherSetingPage;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 应用设置: 分页显示屏幕, 手势, 翻页键, 辅助和其他设置; 改动立即保存. 还可以备份, 恢复和清除数据.
 * 清空了阅读记录时返回 RESULT_HISTORY_CHANGED, 调用方据此重新读取阅读记录.
 */
public class AppSettingActivity extends BaseActivity {
    /**
     * Result code returned when the reading history was cleared or the data was restored or
     * cleared.
     */
    public static final int RESULT_HISTORY_CHANGED = 107;
    private static final int DATA_BACKUP = 0;
    private static final int DATA_RESTORE = 1;
    private static final int DATA_CLEAR = 2;

    private FrameLayout pagePanel;
    private TextView[] tabs;
    private View[] pages;
    /**
     * Read only by setResult; once true it stays true for the life of the activity.
     */
    private boolean historyCleared = false;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        // Without loaded settings the activity closes before building anything, and setResult then
        // reports RESULT_OK.
        if (!checkReady()) {
            finish();
            return;
        }
        setTitle("设置");
        // Density converts the dp sizes to pixels, e.g. the 44 dp tab bar is 88 px at density 2.
        final float dsty = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * dsty)));
        pagePanel = new FrameLayout(this);
        // Height 0 with weight 1 lets the page panel take the height left by the tab bar and the
        // buttons added below it.
        root.addView(pagePanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        String[] titles = getPageTitles();
        tabs = new TextView[titles.length];
        pages = new View[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // A final copy of i for the click listener to capture.
            final int index = i;
            TextView tab = new TextView(this);
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(index);
                }
            });
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            tabs[i] = tab;
        }
        // The history and data buttons are added after the page panel, so they sit under it at the
        // bottom.
        if (showClearHistory()) {
            Button clear = new Button(this);
            clear.setText("清空阅读记录");
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmClearHistory();
                }
            });
            root.addView(clear);
            addDataItem(root, "备份数据", DATA_BACKUP);
            addDataItem(root, "恢复数据", DATA_RESTORE);
            addDataItem(root, "清除数据", DATA_CLEAR);
        }
        setContentView(root);
        // Builds the first page and colours its tab.
        showPage(0);
    }

    /** 设置数据已读入 */
    protected boolean checkReady() {
        return ApplicationInfo.setting != null;
    }

    protected String[] getPageTitles() {
        return new String[]{"屏幕", "手势", "翻页键", "辅助", "其他"};
    }

    /**
     * Each index below the length of getPageTitles must give a page; any index above 3 gives the
     * other-settings page.
     */
    protected View createPage(int index) {
        switch (index) {
            case 0:
                return new ScreenSettingPage(this, null);
            case 1:
                return new GesturePage(this, null);
            case 2:
                return new KeyboardPage(this, null);
            case 3:
                return new AssistantPage(this, null);
            default:
                return new OtherSetingPage(this, null);
        }
    }

    protected boolean showClearHistory() {
        return true;
    }

    protected void showPage(int index) {
        // The page is built on its first visit and reused later.
        if (pages[index] == null) {
            pages[index] = createPage(index);
        }
        // Only the selected page is attached to the panel.
        pagePanel.removeAllViews();
        pagePanel.addView(pages[index], new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < tabs.length; i++) {
            // The selected tab gets the highlight colour and the others the plain colour.
            tabs[i].setTextColor(i == index ? 0xff3584e4 : 0xff666666);
        }
    }

    /** 已建立的页面(没打开过的为 null) */
    protected View[] getPages() {
        return pages;
    }

    private void confirmClearHistory() {
        UIFactory.showConfirmDlg(this, 0, "清空本地书籍的阅读记录?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (ApplicationInfo.history != null) {
                    // The records are copied before history.clear() runs, so the list handed to
                    // deleteReadHistory keeps every record.
                    List<BookUrl> all = new ArrayList<BookUrl>(ApplicationInfo.history.records);
                    StorageService sto = StorageService.instance();
                    if (sto != null) {
                        sto.deleteReadHistory(all);
                    }
                    ApplicationInfo.history.clear();
                }
                // Set even when there was no history loaded.
                historyCleared = true;
                ToastHelper.show(AppSettingActivity.this, "阅读记录已清空");
            }
        }, null);
    }

    // 备份, 恢复或清除数据, 确认后在后台进行; 出错时显示错误
    private void addDataItem(ViewGroup root, final String text, final int job) {
        Button item = new Button(this);
        item.setText(text);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIFactory.showConfirmDlg(AppSettingActivity.this, 0, text + "?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The job starts only after the user confirms and the dialog is dismissed.
                        runDataJob(text, job);
                    }
                }, null);
            }
        });
        root.addView(item);
    }

    private void runDataJob(final String text, final int job) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The message shown when the job succeeds; on an exception it is replaced by the
                // exception's message, which can be null.
                String msg = text + "完成";
                try {
                    if (job == DATA_BACKUP) {
                        // 备份前先保存当前设置, 还没有设置文件时也备份得到
                        ApplicationInfo.saveSetting();
                        // Writes the backup after the current settings were saved.
                        StorageService.backup(AppSettingActivity.this);
                    } else if (job == DATA_RESTORE) {
                        ApplicationInfo.restore(AppSettingActivity.this);
                    } else {
                        ApplicationInfo.clearDB();
                    }
                } catch (Exception e) {
                    msg = e.getMessage();
                }
                final String shown = msg;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 阅读记录和设置已重新读入, 各页重新建立
                        historyCleared |= job != DATA_BACKUP;
                        // Restore and clear both set historyCleared, even when the job threw;
                        // backup never does. The cached pages are then dropped so each is rebuilt
                        // from the settings now loaded, starting with the first.
                        Arrays.fill(pages, null);
                        showPage(0);
                        ToastHelper.show(AppSettingActivity.this, shown);
                    }
                });
            }
        }).start();
    }

    @Override
    protected int setResult(Bundle param) {
        // BaseActivity.finish puts this code on the result, so RESULT_OK is returned whenever
        // history was not touched.
        return historyCleared ? RESULT_HISTORY_CHANGED : RESULT_OK;
    }
}
