package kj.fiction.bq.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.nbs.NBSCategoryInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kj.fiction.bq.R;
import kj.fiction.bq.model.remote.NbsRemote;
import kj.fiction.bq.ui.base.BaseTabActivity;
import kj.fiction.bq.ui.fragment.BookListFragment;
import kj.fiction.bq.utils.RxUtils;
import kj.fiction.bq.utils.ToastUtils;

/**
 * 书单：“推荐”“最新”两页书单；标签行与展开的标签表（书籍分类）筛选两页的书单。
 */
public class BookListActivity extends BaseTabActivity {

    private static final String TAG_ALL = "全部";
    private static final int FILTER_COLUMN_COUNT = 4;

    RecyclerView mRvTag;
    CheckBox mCbFilter;
    RecyclerView mRvFilter;

    private final List<String> tags = new ArrayList<>();
    /** 标签（分类名）的分类 cv；“全部”没有 */
    private final Map<String, String> categoryCvs = new HashMap<>();
    private String selectedTag = TAG_ALL;
    private TagAdapter tagAdapter;
    private TagAdapter filterAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_book_list;
    }

    @Override
    protected List<Fragment> createTabFragments() {
        return Arrays.<Fragment>asList(BookListFragment.newInstance(BookListFragment.ORDER_RECOMMEND),
                BookListFragment.newInstance(BookListFragment.ORDER_LATEST));
    }

    @Override
    protected List<String> createTabTitles() {
        return Arrays.asList("推荐", "最新");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        tags.add(TAG_ALL);
        tagAdapter = new TagAdapter();
        mRvTag.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRvTag.setAdapter(tagAdapter);
        filterAdapter = new TagAdapter();
        mRvFilter.setLayoutManager(new GridLayoutManager(this, FILTER_COLUMN_COUNT));
        mRvFilter.setAdapter(filterAdapter);
        mRvFilter.setVisibility(View.GONE);
    }

    @Override
    protected void initListener() {
        super.initListener();
        mCbFilter.setOnCheckedChangeListener((button, checked) -> mRvFilter.setVisibility(checked ? View.VISIBLE : View.GONE));
    }

    /**
     * The tags are the book categories, after "全部".
     */
    @Override
    protected void loadData() {
        super.loadData();
        addDisposable(NbsRemote.getCategories(this)
                .compose(RxUtils::applySingleSchedulers)
                .subscribe(categories -> {
                    for (NBSCategoryInfo category : categories) {
                        tags.add(category.name);
                        categoryCvs.put(category.name, category.cv);
                    }
                    tagAdapter.notifyDataSetChanged();
                    filterAdapter.notifyDataSetChanged();
                }, e -> ToastUtils.showToast("标签加载失败")));
    }

    private void selectTag(String tag) {
        selectedTag = tag;
        tagAdapter.notifyDataSetChanged();
        filterAdapter.notifyDataSetChanged();
        mCbFilter.setChecked(false);
        for (Fragment fragment : getTabFragments()) {
            ((BookListFragment) fragment).filterByTag(categoryCvs.get(tag));
        }
    }

    private class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView tv = new TextView(parent.getContext());
            int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
            tv.setPadding(padding, padding, padding, padding);
            tv.setGravity(Gravity.CENTER);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(tv) {
            };
            tv.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    selectTag(tags.get(position));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView tv = (TextView) holder.itemView;
            String tag = tags.get(position);
            tv.setText(tag);
            tv.setTextColor(tag.equals(selectedTag) ? 0xFFE5524B : 0xFF666666);
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }
    }
}
