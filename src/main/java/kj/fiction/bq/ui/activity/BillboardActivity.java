/*
 * loadData fetches the list of ranks and clears the cache of their books. Expanding a rank then
 * fetches its first page of books once and keeps it in rankBooks under its cv. One RankAdapter
 * serves both lists, reading ranks and rankBooks directly, so every change to either map is
 * followed by notifyDataSetChanged. The stored sex only chooses which of the two lists is visible.
 */
package kj.fiction.bq.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kj.fiction.bq.R;
import kj.fiction.bq.model.remote.NbsRemote;
import kj.fiction.bq.ui.base.BaseActivity;
import kj.fiction.bq.ui.dialog.SexChooseDialog;
import kj.fiction.bq.utils.RxUtils;
import kj.fiction.bq.utils.ToastUtils;
import kj.fiction.bq.widget.RefreshLayout;

/**
 * 排行榜：各榜单展开后列出榜上第一页的书，点书进入详情。男生、女生两个列表按读者选择的性别
 * 显示其一；还没选过时先请读者选择。
 */
public class BillboardActivity extends BaseActivity {

    RefreshLayout mRlRefresh;
    ExpandableListView mElvBoy;
    ExpandableListView mElvGirl;

    /**
     * The order in this list is the group position every adapter method indexes by.
     */
    private final List<NBSCategoryInfo> ranks = new ArrayList<>();
    /** 各榜单（cv）已加载的书 */
    private final Map<String, List<NBSBookInfo>> rankBooks = new HashMap<>();
    private RankAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_billboard;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        adapter = new RankAdapter();
        // Both lists share one adapter and show the same ranks. Only their visibility differs.
        mElvBoy.setAdapter(adapter);
        mElvGirl.setAdapter(adapter);
        // An empty sex means none was chosen yet. The list is updated again when the dialog
        // closes, and the call below shows a list in the meantime.
        if (SexChooseDialog.getSex().isEmpty()) {
            SexChooseDialog dialog = new SexChooseDialog(this);
            dialog.setOnDismissListener(d -> showListOfSex());
            dialog.show();
        }
        showListOfSex();
    }

    @Override
    protected void initListener() {
        super.initListener();
        mRlRefresh.setOnReloadingListener(this::loadData);
        for (ExpandableListView list : new ExpandableListView[]{mElvBoy, mElvGirl}) {
            // A group expands with no children until its books arrive and notifyDataSetChanged
            // adds them.
            list.setOnGroupExpandListener(this::loadRankBooks);
            list.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                // childPosition indexes the same list booksOf gives, so it matches what the row
                // shows.
                NBSBookInfo book = adapter.getChild(groupPosition, childPosition);
                BookDetailActivity.start(this, book.id);
                return true;
            });
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        mRlRefresh.showLoading();
        addDisposable(NbsRemote.getRanks(this)
                .compose(RxUtils::applySingleSchedulers)
                .subscribe(list -> {
                    ranks.clear();
                    ranks.addAll(list);
                    // Cached books are dropped with the old ranks, because a cv may now sit at
                    // another position. Each rank is fetched again on its next expansion.
                    rankBooks.clear();
                    adapter.notifyDataSetChanged();
                    // A successful but empty reply shows the empty state instead of an empty list.
                    if (ranks.isEmpty()) {
                        mRlRefresh.showEmpty();
                    } else {
                        mRlRefresh.showFinish();
                    }
                }, e -> mRlRefresh.showError()));
    }

    private void showListOfSex() {
        // The lists can be gone already when the dialog is dismissed by the activity's end.
        if (mElvBoy == null) {
            return;
        }
        // Any value other than SEX_FEMALE, including none chosen, shows the boys' list.
        boolean girl = SexChooseDialog.SEX_FEMALE.equals(SexChooseDialog.getSex());
        mElvGirl.setVisibility(girl ? View.VISIBLE : View.GONE);
        mElvBoy.setVisibility(girl ? View.GONE : View.VISIBLE);
    }

    private void loadRankBooks(int groupPosition) {
        final String cv = ranks.get(groupPosition).cv;
        // A rank already stored, even with an empty list, is not fetched again. A failed load
        // stores nothing, so the next expansion retries.
        if (rankBooks.containsKey(cv)) {
            return;
        }
        // Only page 1 is requested, so each rank shows just its first page.
        addDisposable(NbsRemote.getBooks(this, cv, 1)
                .compose(RxUtils::applySingleSchedulers)
                .subscribe(books -> {
                    rankBooks.put(cv, books);
                    adapter.notifyDataSetChanged();
                }, e -> ToastUtils.showToast("榜单加载失败")));
    }

    private class RankAdapter extends BaseExpandableListAdapter {

        private List<NBSBookInfo> booksOf(int groupPosition) {
            List<NBSBookInfo> books = rankBooks.get(ranks.get(groupPosition).cv);
            // A rank whose books have not arrived reads as a new empty list, so counts are 0 and
            // never null.
            return books != null ? books : new ArrayList<NBSBookInfo>();
        }

        @Override
        public int getGroupCount() {
            return ranks.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return booksOf(groupPosition).size();
        }

        @Override
        public NBSCategoryInfo getGroup(int groupPosition) {
            return ranks.get(groupPosition);
        }

        @Override
        public NBSBookInfo getChild(int groupPosition, int childPosition) {
            return booksOf(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which is why hasStableIds answers false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Groups are indented 40dp and books 56dp, so books sit under their rank.
            TextView tv = textView(convertView, parent, 40);
            NBSCategoryInfo rank = getGroup(groupPosition);
            tv.setText(rank.name + "  " + rank.subTitle);
            return tv;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            TextView tv = textView(convertView, parent, 56);
            NBSBookInfo book = getChild(groupPosition, childPosition);
            // Numbering starts at 1: childPosition 0 shows as "1. ".
            tv.setText((childPosition + 1) + ". " + book.name + "  " + book.author);
            return tv;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private TextView textView(View convertView, ViewGroup parent, int paddingLeftDp) {
            // A recycled row keeps the padding set when it was created.
            if (convertView instanceof TextView) {
                return (TextView) convertView;
            }
            // Converts dp to pixels. At density 2.0, 40dp gives 80px and 12dp gives 24px.
            float density = parent.getResources().getDisplayMetrics().density;
            TextView tv = new TextView(parent.getContext());
            tv.setPadding((int) (paddingLeftDp * density), (int) (12 * density), (int) (12 * density), (int) (12 * density));
            return tv;
        }
    }
}
