package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog of tabbed pages: a row of tab titles over the pages, one page visible at a time.
 * With enableRecordLastPos the chosen tab is remembered under a key and shown first next time.
 */
public class TabDialog extends Dialog {

    private static final String PREF_NAME = "TabDialog";

    private static final int COLOR_TAB_NORMAL = 0xFF757575;
    private static final int COLOR_TAB_SELECTED = 0xFF1E88E5;

    private final LinearLayout tabBar;

    private final FrameLayout pagePanel;

    private final List<View> pages = new ArrayList<View>();

    private final List<TextView> tabs = new ArrayList<TextView>();

    private int curIndex = -1;

    private String recordKey;

    public TabDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        HorizontalScrollView tabScroll = new HorizontalScrollView(context);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabBar = new LinearLayout(context);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setMinimumHeight((int) (44 * density));
        tabScroll.addView(tabBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(tabScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View line = new View(context);
        line.setBackgroundColor(0xFFE0E0E0);
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, (int) density)));

        pagePanel = new FrameLayout(context);
        root.addView(pagePanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void addTabView(View page, String title) {
        addTabView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), title);
    }

    public void addTabView(View page, FrameLayout.LayoutParams params, String title) {
        final int index = pages.size();
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        TextView tab = new TextView(context);
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tab.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
        tab.setTextColor(COLOR_TAB_NORMAL);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(index);
            }
        });
        tabBar.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tabs.add(tab);

        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        page.setVisibility(View.GONE);
        pagePanel.addView(page, params);
        pages.add(page);

        // The first page shows until another is chosen.
        if (curIndex < 0) {
            setCurrentTab(0);
        }
    }

    /**
     * Remembers the chosen tab under key; the next dialog with the same key opens on it.
     */
    public void enableRecordLastPos(String key) {
        recordKey = key;
    }

    public void clearBlurBehind() {
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }
    }

    @Override
    public void show() {
        if (recordKey != null) {
            SharedPreferences sp = getContext().getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
            int last = sp.getInt(recordKey, 0);
            if (last >= 0 && last < pages.size()) {
                setCurrentTab(last);
            }
        }
        super.show();
    }

    /**
     * Shows the dialog on the tab at index instead of the remembered one.
     */
    public void show(int index) {
        super.show();
        setCurrentTab(index);
    }

    private void setCurrentTab(int index) {
        if (index < 0 || index >= pages.size()) {
            return;
        }
        curIndex = index;
        for (int i = 0; i < pages.size(); i++) {
            boolean sel = (i == index);
            pages.get(i).setVisibility(sel ? View.VISIBLE : View.GONE);
            tabs.get(i).setTextColor(sel ? COLOR_TAB_SELECTED : COLOR_TAB_NORMAL);
            tabs.get(i).setSelected(sel);
        }
        if (recordKey != null && isShowing()) {
            getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putInt(recordKey, index).apply();
        }
    }
}
