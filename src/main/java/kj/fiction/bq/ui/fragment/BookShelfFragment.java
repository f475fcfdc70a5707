/*
 * Shows the reader's collected books page by page from NbsRemote in a BookInfoAdapter. refresh
 * redraws the notice, cancels any page in flight, resets the paging state and loads page 1; the
 * load-more listener calls loadPage directly. pending holds the request in flight, so refresh can
 * cancel it, and it is also added to the base class's composite, so the view's teardown cancels it
 * too.
 */
package kj.fiction.bq.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;

import kj.fiction.bq.R;
import kj.fiction.bq.model.remote.NbsRemote;
import kj.fiction.bq.ui.activity.BookDetailActivity;
import kj.fiction.bq.ui.adapter.BookInfoAdapter;
import kj.fiction.bq.ui.base.BaseFragment;
import kj.fiction.bq.utils.AdHelper;
import kj.fiction.bq.utils.PreferenceHelper;
import kj.fiction.bq.utils.RemoteConfig;
import kj.fiction.bq.utils.RxUtils;
import kj.fiction.bq.utils.ToastUtils;
import kj.fiction.bq.widget.refresh.ScrollRefreshRecyclerView;

/**
 * 书架：用户收藏的书籍，下拉刷新、滑到底部加载下一页；顶部显示服务器下发的书架通知。
 */
public class BookShelfFragment extends BaseFragment {

    /** RemoteConfig 保存书架顶部通知的键 */
    private static final String KEY_BOOKSHELF_NOTICE = "BookshelfNotice";

    ScrollRefreshRecyclerView mRvContent;

    private TextView mTvNotice;
    private BookInfoAdapter adapter;
    private int nextPage = 1;
    private boolean loading;
    private boolean hasMore = true;
    private Disposable pending;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_book_shelf;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // The notice view is looked up by hand; getView already returns the inflated view once
        // onViewCreated is running.
        mTvNotice = getView().findViewById(R.id.book_shelf_tv_notice);
        adapter = new BookInfoAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvContent.setAdapter(adapter);
        if (RemoteConfig.getInstance().isBookshelfAdEnabled()) {
            AdHelper.showBookCover(getActivity(), adapter);
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        adapter.setOnBookClickListener(book -> BookDetailActivity.start(getActivity(), book.id));
        mRvContent.setOnRefreshListener(this::refresh);
        mRvContent.setOnLoadMoreListener(this::loadPage);
    }

    @Override
    protected void loadData() {
        super.loadData();
        refresh();
    }

    /**
     * Shows the stored notice again and reloads the shelf from its first page.
     */
    private void refresh() {
        String notice = PreferenceHelper.getInstance().getString(KEY_BOOKSHELF_NOTICE);
        mTvNotice.setText(notice);
        // A missing or empty notice hides the bar.
        mTvNotice.setVisibility(TextUtils.isEmpty(notice) ? View.GONE : View.VISIBLE);
        // A page still on its way belongs to the old list.
        if (pending != null) {
            pending.dispose();
        }
        // loading is reset here because a disposed request never reaches the callback that would
        // clear it.
        nextPage = 1;
        hasMore = true;
        loading = false;
        mRvContent.setRefreshing(true);
        loadPage();
    }

    private void loadPage() {
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        // Page 1 replaces the shelf's items, and later pages are appended to them.
        final boolean first = nextPage == 1;
        pending = NbsRemote.getCollection(getActivity(), nextPage)
                .compose(RxUtils::applySingleSchedulers)
                .subscribe(books -> {
                    loading = false;
                    // An empty page stops further load-more calls until the next refresh.
                    hasMore = !books.isEmpty();
                    nextPage++;
                    if (first) {
                        adapter.refreshItems(books);
                    } else {
                        adapter.addItems(books);
                    }
                    mRvContent.setRefreshing(false);
                }, e -> {
                    loading = false;
                    mRvContent.setRefreshing(false);
                    // A failed page keeps nextPage, so the next load-more asks for the same page.
                    ToastUtils.showToast("书架加载失败");
                });
        addDisposable(pending);
    }
}
