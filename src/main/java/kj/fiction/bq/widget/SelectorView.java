/*
 * Builds a horizontal row of equally wide text choices from setSelectData and tracks the selected
 * one in mSelected. select colours the chosen item and, only for user clicks, tells the listener
 * its position; choosing the item already selected does nothing.
 */
package kj.fiction.bq.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of choices of which one is selected; selecting another tells the listener its position.
 */
public class SelectorView extends LinearLayout {

    private static final int COLOR_SELECTED = 0xFFE5524B;
    private static final int COLOR_NORMAL = 0xFF666666;

    /**
     * -1 means no choice is selected, both before setSelectData and after it is given no items.
     */
    private int mSelected = -1;
    private OnItemSelectedListener mListener;

    public SelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Replaces the choices; the first one is selected without calling the listener.
     */
    public void setSelectData(String... items) {
        removeAllViews();
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            TextView item = new TextView(getContext());
            item.setText(items[i]);
            item.setGravity(Gravity.CENTER);
            item.setOnClickListener(v -> select(position, true));
            // A width of 0 with weight 1 gives each choice an equal share of the row.
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Resetting to -1 keeps select(0) from being skipped by its equality check when item 0 was
        // selected before.
        mSelected = -1;
        if (items.length > 0) {
            select(0, false);
        }
    }

    public int getSelected() {
        return mSelected;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    private void select(int position, boolean notify) {
        if (position == mSelected) {
            return;
        }
        mSelected = position;
        for (int i = 0; i < getChildCount(); i++) {
            TextView item = (TextView) getChildAt(i);
            item.setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
        // A selection made in code passes notify as false, and a missing listener is skipped.
        if (notify && mListener != null) {
            mListener.onItemSelected(position);
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }
}
