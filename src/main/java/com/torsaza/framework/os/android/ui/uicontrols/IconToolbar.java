package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of icon items of equal width (the home screen's tab bar). Item i has the id
 * R.id.toolbar_item1 + i; the pressed item shows its pressed icon, and an item may carry a tip dot.
 */
public class IconToolbar extends LinearLayout {

    /** ids toolbar_item1..toolbar_item5 are consecutive */
    public static final int MAX_ITEMS = 5;

    private final List<Item> items = new ArrayList<Item>();

    private OnToolbarItemClickListener itemClickListener;

    private int pressedIndex = -1;

    public IconToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Adds or replaces item index, placed among the others by position (lower positions left).
     */
    public void initItem(int index, int iconRes, int pressedIconRes, int position) {
        if (index < 0 || index >= MAX_ITEMS) {
            return;
        }
        Item item = findItem(index);
        if (item == null) {
            item = new Item(getContext(), index);
            item.setOnClickListener(clickForwarder);
            int at = 0;
            while (at < items.size() && items.get(at).position <= position) {
                at++;
            }
            items.add(at, item);
            addView(item, at, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        item.position = position;
        item.iconRes = iconRes;
        item.pressedIconRes = pressedIconRes;
        item.setLabel(labelOf(iconRes));
        item.refresh(index == pressedIndex);
    }

    /**
     * Shows or hides the tip dot of item index; an index without an item is ignored.
     */
    public void setItemTips(int index, boolean show) {
        Item item = findItem(index);
        if (item != null) {
            item.showTip = show;
            item.invalidate();
        }
    }

    /**
     * Marks item index as the pressed one and all others as normal.
     */
    public void setPressed(int index) {
        pressedIndex = index;
        for (Item item : items) {
            item.refresh(item.index == index);
        }
    }

    /**
     * The listener receives the item view; its id minus R.id.toolbar_item1 is the item index.
     */
    public void setOnClickListener(OnToolbarItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /** The item's word: the string named like its icon (values/icon_words.xml), or null. */
    private String labelOf(int iconRes) {
        try {
            Resources res = getResources();
            int id = res.getIdentifier(res.getResourceEntryName(iconRes), "string", res.getResourcePackageName(iconRes));
            return id != 0 ? res.getString(id) : null;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private Item findItem(int index) {
        for (Item item : items) {
            if (item.index == index) {
                return item;
            }
        }
        return null;
    }

    private final View.OnClickListener clickForwarder = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onClick(v);
            }
        }
    };

    private static class Item extends ImageView {
        final int index;
        int position;
        int iconRes;
        int pressedIconRes;
        boolean showTip;
        String label;
        private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Item(Context context, int index) {
            super(context);
            this.index = index;
            setId(R.id.toolbar_item1 + index);
            setScaleType(ScaleType.CENTER_INSIDE);
            setClickable(true);
            tipPaint.setColor(0xFFE53935);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        }

        /** The word goes under the icon, which shrinks to make room for it. */
        void setLabel(String label) {
            this.label = label;
            setContentDescription(label);
            int pad = (int) (3 * getResources().getDisplayMetrics().density);
            setPadding(0, pad, 0, label == null ? pad : pad + (int) textPaint.getFontSpacing());
        }

        void refresh(boolean pressed) {
            int res = pressed && pressedIconRes != 0 ? pressedIconRes : iconRes;
            if (res != 0) {
                setImageResource(res);
            }
            setSelected(pressed);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (label != null) {
                textPaint.setColor(isSelected() ? 0xFF1E88E5 : 0xFF616161);
                canvas.drawText(label, getWidth() / 2f, getHeight() - getPaddingTop() - textPaint.descent(), textPaint);
            }
            if (showTip) {
                float r = 4 * getResources().getDisplayMetrics().density;
                canvas.drawCircle(getWidth() / 2f + 4 * r, 2 * r, r, tipPaint);
            }
        }
    }
}
