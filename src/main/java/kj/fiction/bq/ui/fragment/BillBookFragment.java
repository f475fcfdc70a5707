package kj.fiction.bq.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import kj.fiction.bq.R;
import kj.fiction.bq.model.remote.NbsRemote;
import kj.fiction.bq.ui.activity.BookDetailActivity;
import kj.fiction.bq.ui.adapter.BookInfoAdapter;
import kj.fiction.bq.ui.base.BaseFragment;
import kj.fiction.bq.utils.RxUtils;
import kj.fiction.bq.utils.ToastUtils;
import kj.fiction.bq.widget.RefreshLayout;

/**
 * 书籍列表：一个分类或榜单（cv）下的书籍，滑到底部加载下一页，点书进入详情。
 */
public class BillBookFragment extends BaseFragment {

    private static final String ARG_CV = "arg_cv";

    RefreshLayout mRefreshLayout;
    RecyclerView mRvContent;

    private BookInfoAdapter adapter;
    private String cv;
    private int nextPage = 1;
    private boolean loading;
    private boolean hasMore = true;

    public static BillBookFragment newInstance(String cv) {
        Bundle args = new Bundle();
        args.putString(ARG_CV, cv);
        BillBookFragment fragment = new BillBookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bill_book;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        cv = getArguments().getString(ARG_CV);
        adapter = new BookInfoAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvContent.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        super.initListener();
        adapter.setOnBookClickListener(book -> BookDetailActivity.start(getActivity(), book.id));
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
        addDisposable(NbsRemote.getBooks(getActivity(), cv, nextPage)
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
