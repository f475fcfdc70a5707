package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A one-line tip along the bottom of the reader about the offline chapters: the current chapter
 * and how many chapters from it are cached (for example "第3章  已缓存 2/10").
 */
public class BottomTipBar extends TextView {

    private int curChapter;

    private int cachedCount;

    private int totalCount;

    public BottomTipBar(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTextColor(0xFFFFFFFF);
        setBackgroundColor(0xB0000000);
        setPadding(0, (int) (4 * density), 0, (int) (4 * density));
    }

    /**
     * index is the 0-based chapter index.
     */
    public void setCurChapter(int index) {
        curChapter = index;
        updateText();
    }

    public void setPgChapter(int cached, int total) {
        cachedCount = cached;
        totalCount = total;
        updateText();
    }

    private void updateText() {
        setText("第" + (curChapter + 1) + "章  已缓存 " + cachedCount + "/" + totalCount);
    }
}
