/*
 * Shows a three-column grid of theme tiles: an entry that saves the current reading theme as a
 * user theme, eight built-in templates, then the user themes loaded from StorageService. fill()
 * rebuilds dataModel and notifies the adapter, which draws each tile with its theme's background
 * image or colour and its font colour. A click on a tile stores that theme's id in the static
 * CUR_SEL_ID, which every ThemePage shares, and redraws so the check mark moves. The click is then
 * forwarded to the listener set by setOnItemClickListener.
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题选择: 第 0 项把当前的阅读设置存为新的用户主题, 之后是 8 个内置主题和用户主题.
 * 每项的 tag 为 Theme, bubbleStyle 0 为内置主题, 1 为用户主题.
 */
public class ThemePage extends LinearLayout {
    /** 当前选中的主题 id, 所有 ThemePage 共用; 由 StorageService 保存 */
    public static long CUR_SEL_ID = -1;
    /**
     * Number of built-in templates; fill passes 1..TEMPLATE_COUNT to setThemeTemplate.
     */
    private static final int TEMPLATE_COUNT = 8;

    private final Activity activity;
    private final GridView grid;
    private final List<ListItem> dataModel = new ArrayList<ListItem>();
    private AndroidKJViewer viewer;
    private AdapterView.OnItemClickListener itemClickListener;

    public ThemePage(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        grid = new GridView(activity);
        grid.setNumColumns(3);
        // 8 dp converted to pixels, so at density 2.0 the gap is 16 px.
        int gap = (int) (8 * activity.getResources().getDisplayMetrics().density);
        grid.setHorizontalSpacing(gap);
        grid.setVerticalSpacing(gap);
        grid.setPadding(gap, gap, gap, gap);
        // adapter is set by a field initializer, and field initializers run before the constructor
        // body, so it already exists here.
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onThemeClick(parent, view, position, id);
            }
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 填入主题列表
     */
    public void fill(AndroidKJViewer viewer) {
        this.viewer = viewer;
        dataModel.clear();
        // Position 0 is the save-current tile. It has no Theme tag, so getView draws it grey with
        // a leading + and onThemeClick handles position 0 separately.
        ListItem add = new ListItem();
        add.title = "保存当前";
        add.bubbleStyle = 2;
        dataModel.add(add);
        for (int i = 1; i <= TEMPLATE_COUNT; i++) {
            // Each template starts as a clone of the viewer's current text theme, or as a new
            // Theme when there is no viewer or setting, before setThemeTemplate(i) is applied.
            Theme t = viewer != null && viewer.setting != null ? (Theme) viewer.setting.txtTheme.clone() : new Theme();
            t.setThemeTemplate(i);
            t.name = "主题" + i;
            dataModel.add(createItem(t, 0));
        }
        StorageService sto = StorageService.instance();
        // User themes are appended only when a StorageService instance exists and returns a
        // non-null list.
        if (sto != null) {
            List<Theme> userThemes = sto.loadAllUserThemes();
            if (userThemes != null) {
                for (Theme t : userThemes) {
                    dataModel.add(createItem(t, 1));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private ListItem createItem(Theme t, int style) {
        ListItem item = new ListItem();
        item.title = t.name;
        item.tag = t;
        item.bubbleStyle = style;
        return item;
    }

    public List<ListItem> getDataModel() {
        return dataModel;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Position 0 saves instead of selecting, and positions past the end of dataModel are ignored.
     * The outside listener is called in every case, after the local handling.
     */
    private void onThemeClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            saveCurrentAsUserTheme();
        } else if (position < dataModel.size()) {
            Object tag = dataModel.get(position).tag;
            if (tag instanceof Theme) {
                CUR_SEL_ID = ((Theme) tag).id;
            }
            adapter.notifyDataSetChanged();
        }
        if (itemClickListener != null) {
            itemClickListener.onItemClick(parent, view, position, id);
        }
    }

    // 当前阅读的主题存为用户主题, 然后重新列出
    private void saveCurrentAsUserTheme() {
        StorageService sto = StorageService.instance();
        if (viewer == null || viewer.setting == null || sto == null) {
            return;
        }
        Theme t = (Theme) viewer.setting.txtTheme.clone();
        // The clone gets id -1 before saving. It becomes CUR_SEL_ID only if saveUserTheme leaves a
        // non-negative id on it.
        t.id = -1;
        t.name = "我的主题";
        sto.saveUserTheme(t);
        if (t.id >= 0) {
            CUR_SEL_ID = t.id;
        }
        // Re-listing rebuilds every tile, including the one just saved, and notifies the grid.
        fill(viewer);
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return dataModel.size();
        }

        @Override
        public Object getItem(int position) {
            return dataModel.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled TextViews are reused, and both branches below set the background, text
            // colour and text on every call, so nothing carries over from the previous tile.
            TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
            int h = (int) (56 * activity.getResources().getDisplayMetrics().density);
            tv.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
            tv.setGravity(Gravity.CENTER);
            ListItem item = dataModel.get(position);
            Object tag = item.tag;
            if (tag instanceof Theme) {
                Theme t = (Theme) tag;
                int res = t.bkg.getBkImageRes();
                Drawable bg;
                // A bkImageRes from 1 to BKG_IMG.length selects BKG_IMG[res - 1], so 1 maps to
                // index 0. Any other value, including 0, falls back to the solid bkColor.
                if (res >= 1 && res <= Theme.BKG_IMG.length) {
                    bg = activity.getResources().getDrawable(Theme.BKG_IMG[res - 1]);
                } else {
                    bg = new ColorDrawable(t.bkg.bkColor);
                }
                tv.setBackgroundDrawable(bg);
                tv.setTextColor(t.font.color);
                // Every tile whose theme id equals CUR_SEL_ID gets the check mark.
                tv.setText(t.id == CUR_SEL_ID ? "√ " + item.title : item.title);
            } else {
                tv.setBackgroundColor(0xffdddddd);
                tv.setTextColor(0xff333333);
                tv.setText("+ " + item.title);
            }
            return tv;
        }
    };
}
