package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * The reader's bottom menu. Its items carry the command numbers the reader frame runs:
 * 14 previous chapter, 13 next chapter, 4 chapters, 15 font, 16 theme, 20 page turning,
 * 11 day/night and 17 settings. The book type decides which items show.
 */
public class KReaderBottomNew extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener {

    private static final int[] CHAPTER_ITEMS = {14, 13};
    private static final String[] CHAPTER_TEXTS = {"上一章", "下一章"};
    private static final int[] MENU_ITEMS = {4, 15, 16, 20, 11, 17};
    private static final String[] MENU_TEXTS = {"目录", "字体", "主题", "翻页", "夜间", "设置"};

    private final SparseArray<TextView> items = new SparseArray<TextView>();

    private final LinearLayout chapterRow;

    private OnEventListener listener;

    private AndroidKJViewer viewer;

    public KReaderBottomNew(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(0xF0202020);
        chapterRow = createRow(CHAPTER_ITEMS, CHAPTER_TEXTS);
        addView(chapterRow);
        addView(createRow(MENU_ITEMS, MENU_TEXTS));
    }

    private LinearLayout createRow(int[] cmds, String[] texts) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < cmds.length; i++) {
            TextView tv = new TextView(getContext());
            tv.setText(texts[i]);
            tv.setTag(cmds[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setPadding(0, (int) (12 * density), 0, (int) (12 * density));
            tv.setOnClickListener(this);
            tv.setOnLongClickListener(this);
            items.put(cmds[i], tv);
            row.addView(tv, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        return row;
    }

    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    public void setViewer(AndroidKJViewer viewer) {
        this.viewer = viewer;
        if (viewer != null) {
            setnightModel(viewer.readingIsDaytimeMode());
        }
    }

    /**
     * 1 and 5 online books: every item. 2 local text: no chapter row. 3 html/chm/epub: no chapter
     * row, no font and no page turning. 4 pictures: chapters, day/night and settings only.
     */
    public void setShowBookType(int type) {
        boolean chapters = (type == 1 || type == 5);
        chapterRow.setVisibility(chapters ? View.VISIBLE : View.GONE);
        boolean text = (type == 1 || type == 2 || type == 5);
        setItemVisible(15, text);
        setItemVisible(20, text);
        setItemVisible(16, type != 4);
        setItemVisible(4, true);
        setItemVisible(11, true);
        setItemVisible(17, true);
    }

    private void setItemVisible(int cmd, boolean visible) {
        TextView tv = items.get(cmd);
        if (tv != null) {
            tv.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * isDaytime true offers the switch to night mode, false the switch back to day mode.
     */
    public void setnightModel(boolean isDaytime) {
        TextView tv = items.get(11);
        if (tv != null) {
            tv.setText(isDaytime ? R.string.menu_seting_night : R.string.menu_seting_daytime);
        }
    }

    public void show() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.menu_enter));
        }
    }

    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.menu_exit));
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null && v.getTag() instanceof Integer) {
            listener.onClickItem(v, (Integer) v.getTag());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return listener != null && v.getTag() instanceof Integer
                && listener.onLongPressItem(v, (Integer) v.getTag());
    }
}
