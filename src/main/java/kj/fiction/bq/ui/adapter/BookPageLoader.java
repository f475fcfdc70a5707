package kj.fiction.bq.ui.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import io.reactivex.disposables.Disposable;
import kj.fiction.bq.model.remote.NbsRemote;
import kj.fiction.bq.ui.activity.BookDetailActivity;
import kj.fiction.bq.utils.RxUtils;
import kj.fiction.bq.utils.ToastUtils;
import kj.fiction.bq.widget.RefreshLayout;

/**
 * 书籍列表（cv）的分页加载：滑到底部加载下一页，第一页决定显示列表、空页或错误页，点书进入详情。
 * 书单详情和书籍列表页共用。
 */
public class BookPageLoader {

    private final Context context;
    private final RefreshLayout refreshLayout;
    private final String cv;
    private final BookInfoAdapter adapter = new BookInfoAdapter();
    private int nextPage = 1;
    private boolean loading;
    private boolean hasMore = true;

    /**
     * load 为宿主的 loadData（它把 loadNext 的 Disposable 交给宿主），滑到底部或点错误页重试时调用。
     */
    public BookPageLoader(Context context, RecyclerView list, RefreshLayout refreshLayout, String cv,
                          Runnable load) {
        this.context = context;
        this.refreshLayout = refreshLayout;
        this.cv = cv;
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        adapter.setOnBookClickListener(book -> BookDetailActivity.start(context, book.id));
        refreshLayout.setOnReloadingListener(load::run);
        loadMoreAtEnd(list, load);
    }

    /** 列表的适配器（可在第一行放广告） */
    public BookInfoAdapter getAdapter() {
        return adapter;
    }

    /** 列表向下滑到底部时调用 load。 */
    public static void loadMoreAtEnd(RecyclerView list, Runnable load) {
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                    load.run();
                }
            }
        });
    }

    /**
     * 开始加载下一页；正在加载或已无更多时返回 null。
     */
    public Disposable loadNext() {
        if (loading || !hasMore) {
            return null;
        }
        loading = true;
        final boolean first = nextPage == 1;
        if (first) {
            refreshLayout.showLoading();
        }
        return NbsRemote.getBooks(context, cv, nextPage)
                .compose(RxUtils::applySingleSchedulers)
                .subscribe(books -> {
                    loading = false;
                    hasMore = !books.isEmpty();
                    nextPage++;
                    adapter.addItems(books);
                    if (first) {
                        if (books.isEmpty()) {
                            refreshLayout.showEmpty();
                        } else {
                            refreshLayout.showFinish();
                        }
                    }
                }, e -> {
                    loading = false;
                    if (first) {
                        refreshLayout.showError();
                    } else {
                        ToastUtils.showToast("加载失败");
                    }
                });
    }
}
