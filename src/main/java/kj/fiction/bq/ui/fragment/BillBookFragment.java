/*
 * Lists the books of the cv passed to newInstance, leaving paging to BookPageLoader. The loader
 * gets this fragment's loadData as its callback, so each of its requests for more runs through
 * loadData and is tracked with the view.
 */
package kj.fiction.bq.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import io.reactivex.disposables.Disposable;
import kj.fiction.bq.R;
import kj.fiction.bq.ui.adapter.BookPageLoader;
import kj.fiction.bq.ui.base.BaseFragment;
import kj.fiction.bq.utils.AdHelper;
import kj.fiction.bq.utils.RemoteConfig;
import kj.fiction.bq.widget.RefreshLayout;

/**
 * 书籍列表：一个分类或榜单（cv）下的书籍，滑到底部加载下一页，点书进入详情。
 */
public class BillBookFragment extends BaseFragment {

    private static final String ARG_CV = "arg_cv";

    RefreshLayout mRefreshLayout;
    RecyclerView mRvContent;

    private BookPageLoader pages;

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
        // The cv comes from the arguments set in newInstance; a fragment created without them has
        // null arguments and fails here.
        pages = new BookPageLoader(getActivity(), mRvContent, mRefreshLayout, getArguments().getString(ARG_CV),
                this::loadData);
        // The feed ad row is requested only when the remote switch for bookstore ads is on.
        if (RemoteConfig.getInstance().isBookstoreAdEnabled()) {
            AdHelper.showFeed(getActivity(), pages.getAdapter());
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Only a returned request is added, so the view's teardown cancels whatever page is still
        // on its way.
        Disposable d = pages.loadNext();
        if (d != null) {
            addDisposable(d);
        }
    }
}
