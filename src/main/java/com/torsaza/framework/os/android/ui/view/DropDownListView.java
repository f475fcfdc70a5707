/*
 * A header stacked over a list in this vertical layout; the header toggles the list, and
 * setItemsData or a row click set the header text and the checked row. The items list is shared
 * with the adapter, so it changes only in place, followed by notifyDataSetChanged. A row click
 * goes through select, which reports to the listener; setItemsData does not.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A header showing the current choice; a tap on it drops down the list of choices (such as the
 * chapter pages "1~200", "201~400"). Picking one closes the list, shows it in the header and
 * reports its index to the OnSelectListener.
 */
public class DropDownListView extends LinearLayout {

    public interface OnSelectListener {
        /**
         * index is the row's position in the items last given to setItemsData.
         */
        void onChapterSelect(int index);
    }

    private final TextView header;

    private final ListView listView;

    /**
     * The adapter reads this one list directly, so it is cleared and refilled, never replaced.
     */
    private final ArrayList<String> items = new ArrayList<String>();

    private ArrayAdapter<String> adapter;

    private OnSelectListener selectListener;

    public DropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(LinearLayout.VERTICAL);
        header = new TextView(context);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        header.setTextColor(0xFF212121);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding((int) (12 * density), 0, (int) (12 * density), 0);
        header.setMinHeight((int) (40 * density));
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listView is read at click time, after the constructor has assigned it; a tap
                // opens a hidden list and closes a shown one.
                showDropList(listView.getVisibility() != View.VISIBLE);
            }
        });
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        listView = new ListView(context);
        listView.setVisibility(View.GONE);
        // Single choice keeps at most one row checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(position);
            }
        });
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Sets the choices, the header text, the chosen index, and whether the list is dropped down.
     */
    public void setItemsData(ArrayList<String> data, String title, int selectIndex,
                             boolean isShowDropList) {
        // The data is copied, so later changes to the caller's list do not reach the adapter; null
        // gives no choices.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        if (adapter == null) {
            adapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_list_item_single_choice, items);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // An index out of range leaves the checked row as it was.
        if (selectIndex >= 0 && selectIndex < items.size()) {
            listView.setItemChecked(selectIndex, true);
        }
        // A null title shows only the arrow.
        header.setText(title != null ? title + " ▼" : "▼");
        showDropList(isShowDropList);
    }

    private void showDropList(boolean show) {
        // With no choices the list stays hidden even when asked to show.
        listView.setVisibility(show && !items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void select(int index) {
        // Out-of-range indexes are ignored, with no report.
        if (index < 0 || index >= items.size()) {
            return;
        }
        listView.setItemChecked(index, true);
        // The picked choice's text replaces the title set by setItemsData.
        header.setText(items.get(index) + " ▼");
        showDropList(false);
        if (selectListener != null) {
            selectListener.onChapterSelect(index);
        }
    }
}
