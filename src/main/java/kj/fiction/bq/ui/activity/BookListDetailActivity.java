package kj.fiction.bq.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import kj.fiction.bq.R;
import kj.fiction.bq.model.remote.NbsRemote;
import kj.fiction.bq.ui.adapter.BookInfoAdapter;
import kj.fiction.bq.ui.base.BaseActivity;
import kj.fiction.bq.utils.RxUtils;
import kj.fiction.bq.utils.ToastUtils;
import kj.fiction.bq.widget.RefreshLayout;

/**
 * 书单详情：书单（cv）中的书籍，滑到底部加载下一页，点书进入详情。
 */
public class BookListDetailActivity extends BaseActivity {

    private static final String EXTRA_CV = "extra_cv";
    private static final String EXTRA_NAME = "extra_name";

    RefreshLayout mRefreshLayout;
    RecyclerView mRvContent;

    private BookInfoAdapter adapter;
    private String cv;
    private int nextPage = 1;
    private boolean loading;
    private boolean hasMore = true;

    public static void start(Context context, String cv, String name) {
        Intent intent = new Intent(context, BookListDetailActivity.class);
        intent.putExtra(EXTRA_CV, cv);
        intent.putExtra(EXTRA_NAME, name);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_book_list_detail;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        cv = getIntent().getStringExtra(EXTRA_CV);
        setTitle(getIntent().getStringExtra(EXTRA_NAME));
        adapter = new BookInfoAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(this));
        mRvContent.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        super.initListener();
        adapter.setOnBookClickListener(book -> BookDetailActivity.start(this, book.id));
        mRefreshLayout.setOnReloadingListener(this::loadData);
        mRvContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                    loadData();
                }
            }
        });
    }

    /**
     * Loads the next page; the first page decides between the list, the empty and the error state.
     */
    @Override
    protected void loadData() {
        super.loadData();
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        final boolean first = nextPage == 1;
        if (first) {
            mRefreshLayout.showLoading();
        }
        addDisposable(NbsRemote.getBooks(this, cv, nextPage)
                .compose(RxUtils::applySingleSchedulers)
                .subscribe(books -> {
                    loading = false;
                    hasMore = !books.isEmpty();
                    nextPage++;
                    adapter.addItems(books);
                    if (first) {
                        if (books.isEmpty()) {
                            mRefreshLayout.showEmpty();
                        } else {
                            mRefreshLayout.showFinish();
                        }
                    }
                }, e -> {
                    loading = false;
                    if (first) {
                        mRefreshLayout.showError();
                    } else {
                        ToastUtils.showToast("加载失败");
                    }
                }));
    }
}
