package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A page around one BookList whose rows can be chosen: initDataModel fills the list in a
 * BookList style with a ListView choice mode (0 none, 1 single, 2 multiple), and
 * setSelectionItem scrolls to a row and, with a choice mode, marks it chosen. Subclasses put the
 * chosen row into the activity's result through setResult.
 */
public class BookMultiList extends FrameLayout {

    private final BookList bookList;

    public BookMultiList(Context context) {
        this(context, null);
    }

    public BookMultiList(Context context, AttributeSet attrs) {
        super(context, attrs);
        bookList = new BookList(context);
        bookList.setVisibility(View.INVISIBLE);
        addView(bookList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public BookList getBookList() {
        return bookList;
    }

    private ListView getInnerListView() {
        return (ListView) bookList.getListView().getRefreshableView();
    }

    /**
     * Shows the rows of dataModel in the given BookList style; choiceMode is a ListView choice
     * mode.
     */
    public void initDataModel(ListDataModel dataModel, int style, int choiceMode) {
        bookList.clearAll();
        bookList.initDataModel(dataModel);
        bookList.fill(style);
        getInnerListView().setChoiceMode(choiceMode);
        bookList.invalidateDataSet();
    }

    public void showBookList() {
        bookList.setVisibility(View.VISIBLE);
    }

    public void setSelectionItem(int index) {
        bookList.setSelectionItem(index);
        ListView lv = getInnerListView();
        if (index >= 0 && lv.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
            lv.setItemChecked(index + lv.getHeaderViewsCount(), true);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        bookList.getListView().setOnItemClickListener(listener);
    }

    /**
     * Puts the page's choice into result and returns the activity result code; this page has
     * chosen nothing, so nothing is put and RESULT_CANCELED is returned.
     */
    public int setResult(Bundle result) {
        return Activity.RESULT_CANCELED;
    }

    /**
     * The page is closing: its rows are dropped.
     */
    public void onDestroy() {
        bookList.clearAll();
    }
}
