/*
 * Pages through recommended book lists, adding each page to loaded and redrawing the whole list
 * from it. With a tag set, showLists first fetches every book id of the category and of each
 * loaded list and keeps the lists that share a book. show sorts the result by the chosen order,
 * hands it to the adapter and moves RefreshLayout to the list or empty state. loading, hasMore and
 * nextPage guard the paging, and categoryCv is read both when filtering starts and when its answer
 * arrives.
 */
package kj.fiction.bq.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.nbs.NBSRecommendInfo;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kj.fiction.bq.R;
import kj.fiction.bq.model.remote.NbsRemote;
import kj.fiction.bq.ui.activity.BookListDetailActivity;
import kj.fiction.bq.ui.adapter.BookPageLoader;
import kj.fiction.bq.ui.base.BaseFragment;
import kj.fiction.bq.utils.AdHelper;
import kj.fiction.bq.utils.RemoteConfig;
import kj.fiction.bq.utils.RxUtils;
import kj.fiction.bq.utils.ToastUtils;
import kj.fiction.bq.widget.RefreshLayout;

/**
 * 书单列表：推荐书单按推荐顺序或按发布时间排列，可按标签（书籍分类）筛选，点书单进入书单详情。
 */
public class BookListFragment extends BaseFragment {

    /**
     * The order argument picks the sort used in show.
     */
    public static final int ORDER_RECOMMEND = 0;
    public static final int ORDER_LATEST = 1;
    private static final String ARG_ORDER = "arg_order";

    RefreshLayout mRefreshLayout;
    RecyclerView mRvContent;

    private BookListAdapter adapter;
    /**
     * Every page fetched so far, in arrival order; filtering and sorting always work on copies.
     */
    private final List<NBSRecommendInfo> loaded = new ArrayList<>();
    private int order;
    /**
     * Null means no tag filter.
     */
    private String categoryCv;
    private int nextPage = 1;
    private boolean loading;
    private boolean hasMore = true;

    public static BookListFragment newInstance(int order) {
        Bundle args = new Bundle();
        args.putInt(ARG_ORDER, order);
        BookListFragment fragment = new BookListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_book_list;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // A missing order argument falls back to the recommended order.
        order = getArguments().getInt(ARG_ORDER, ORDER_RECOMMEND);
        adapter = new BookListAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvContent.setAdapter(adapter);
        if (RemoteConfig.getInstance().isBookListAdEnabled()) {
            AdHelper.showFeed(getActivity(), adapter);
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        // A tap on the error state calls loadData, and nextPage is unchanged after a failure, so
        // the same page is requested again.
        mRefreshLayout.setOnReloadingListener(this::loadData);
        // Reaching the end of the list also calls loadData; the guard in loadData drops calls
        // while a page is in flight.
        BookPageLoader.loadMoreAtEnd(mRvContent, this::loadData);
    }

    /**
     * Loads the next page of book lists; the first page decides between the list, the empty and
     * the error state.
     */
    @Override
    protected void loadData() {
        super.loadData();
        // Once a page comes back empty, hasMore stays false for the life of the fragment.
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        // Captured before the request because nextPage is incremented on success; for example,
        // after page 1 succeeds the next call asks for page 2 and is not first.
        final boolean first = nextPage == 1;
        if (first) {
            mRefreshLayout.showLoading();
        }
        addDisposable(NbsRemote.getBookLists(getActivity(), nextPage)
                .compose(RxUtils::applySingleSchedulers)
                .subscribe(lists -> {
                    loading = false;
                    hasMore = !lists.isEmpty();
                    nextPage++;
                    loaded.addAll(lists);
                    // The whole list is rebuilt from loaded instead of appending, so a tag filter
                    // also covers the new page.
                    showLists();
                }, e -> {
                    loading = false;
                    // A failed first page leaves only the error state; a later failure keeps the
                    // lists already shown and just toasts.
                    if (first) {
                        mRefreshLayout.showError();
                    } else {
                        ToastUtils.showToast("加载失败");
                    }
                }));
    }

    /**
     * Keeps only the book lists holding a book of the category categoryCv; null shows them all.
     */
    public void filterByTag(String categoryCv) {
        this.categoryCv = categoryCv;
        // mRvContent is null before the view is bound and after it is released; the tag is still
        // kept and applied at the next showLists.
        if (mRvContent != null) {
            showLists();
        }
    }

    /**
     * Shows the loaded lists; under a category, once their books are fetched, those sharing a book
     * with it. An answer that a later tag or page has overtaken is dropped.
     */
    private void showLists() {
        if (categoryCv == null) {
            show(new ArrayList<>(loaded));
            return;
        }
        final Context context = getActivity();
        // The tag and the list are copied so that the answer can be checked against the fields as
        // they stand when it arrives.
        final String cv = categoryCv;
        final List<NBSRecommendInfo> lists = new ArrayList<>(loaded);
        // The content is hidden while the book ids are being fetched.
        mRefreshLayout.showLoading();
        // First the category's ids, then each list's ids one list at a time in loaded order; lists
        // with no id in common are dropped, and the rest are mapped back to their info.
        addDisposable(bookIds(context, cv)
                .flatMap(categoryBooks -> Flowable.fromIterable(lists)
                        .concatMapMaybe(info -> bookIds(context, info.cv)
                                .filter(ids -> !Collections.disjoint(ids, categoryBooks)).map(ids -> info))
                        .toList())
                .compose(RxUtils::applySingleSchedulers)
                .subscribe(shown -> {
                    // The answer is dropped if the tag has changed or more lists have loaded
                    // since; for example, a result for tag A arriving after tag B was chosen is
                    // not shown.
                    if (cv.equals(categoryCv) && lists.size() == loaded.size()) {
                        show(shown);
                    }
                }, e -> mRefreshLayout.showError()));
    }

    /** The ids of the books under cv (a category or a book list), page by page to the first empty page. */
    private static Single<List<String>> bookIds(Context context, String cv) {
        // Pages 1, 2, 3 and so on are requested one after another, and takeWhile cancels the chain
        // at the first empty page; if pages 1 and 2 have books and page 3 is empty, three requests
        // are made and the ids from two pages are returned.
        return Flowable.range(1, Integer.MAX_VALUE)
                .concatMapSingle(page -> NbsRemote.getBooks(context, cv, page))
                .takeWhile(books -> !books.isEmpty())
                .flatMapIterable(books -> books)
                .map(book -> book.id)
                .toList();
    }

    private void show(List<NBSRecommendInfo> shown) {
        if (order == ORDER_LATEST) {
            // Newest first by the string form of publishTime, compared character by character;
            // String.valueOf turns a null time into text instead of throwing.
            Collections.sort(shown, (a, b) -> String.valueOf(b.publishTime).compareTo(String.valueOf(a.publishTime)));
        } else {
            // Ascending by each list's order value.
            Collections.sort(shown, (a, b) -> Integer.compare(a.order, b.order));
        }
        adapter.setItems(shown);
        // A tag that matches no list ends in the empty state.
        if (shown.isEmpty()) {
            mRefreshLayout.showEmpty();
        } else {
            mRefreshLayout.showFinish();
        }
    }

    /** The book lists, after the advert row (setAd) when there is one. */
    private class BookListAdapter extends AdHelper.AdRow<BookListAdapter.ViewHolder> {
        /**
         * Holds only the book lists; adapter positions are shifted by adRows().
         */
        private final List<NBSRecommendInfo> items = new ArrayList<>();

        void setItems(List<NBSRecommendInfo> lists) {
            items.clear();
            items.addAll(lists);
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            // 10 dp in pixels; at a density of 2 this is 20 px on each side.
            int padding = (int) (10 * parent.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final ViewHolder holder = new ViewHolder(row);
            row.setOnClickListener(v -> {
                // The position is read at click time because holders are recycled; it is
                // NO_POSITION while the list is being laid out again.
                int position = holder.getAdapterPosition();
                if (position == 0 && ad != null) {
                    adListener.onClick(v);
                } else if (position != RecyclerView.NO_POSITION) {
                    // With an ad, position 1 maps to items[0]; without one, position 0 does.
                    NBSRecommendInfo info = items.get(position - adRows());
                    BookListDetailActivity.start(getActivity(), info.cv, info.name);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (position == 0 && ad != null) {
                holder.tvName.setText(ad.getAdBrief());
                holder.tvSummary.setText(getString(R.string.kj_ad_label) + " · " + ad.getAdSummary());
                // A display is reported to the ad manager each time the ad row is bound.
                adListener.onShow(holder.itemView);
                return;
            }
            NBSRecommendInfo info = items.get(position - adRows());
            holder.tvName.setText(info.name);
            holder.tvSummary.setText(info.summary);
        }

        @Override
        public int getItemCount() {
            // The ad row, when present, counts as one extra row.
            return items.size() + adRows();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvName;
            final TextView tvSummary;

            ViewHolder(LinearLayout row) {
                super(row);
                tvName = new TextView(row.getContext());
                tvSummary = new TextView(row.getContext());
                tvSummary.setTextColor(0xFF999999);
                tvSummary.setMaxLines(2);
                row.addView(tvName);
                row.addView(tvSummary);
            }
        }
    }
}
