/*
 * Shows book categories in a three-column grid and opens a category list when a cell is tapped.
 * The owner hands in the category data through setSortData. loadData then pushes that data into
 * the adapter. On a tap, the cell's position picks the matching subcategory from the male or
 * female list, depending on the stored sort type. A banner ad is added only when remote config
 * enables it.
 */
package kj.fiction.bq.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.BindView;

import java.util.ArrayList;
import java.util.List;

import kj.fiction.bq.R;
import kj.fiction.bq.model.bean.BookSortBean;
import kj.fiction.bq.model.bean.BookSubSortBean;
import kj.fiction.bq.model.bean.packages.BookSubSortPackage;
import kj.fiction.bq.ui.activity.BookSortListActivity;
import kj.fiction.bq.ui.adapter.BookSortAdapter;
import kj.fiction.bq.ui.base.BaseFragment;
import kj.fiction.bq.utils.AdHelper;
import kj.fiction.bq.utils.RemoteConfig;

public class BookSortFragment extends BaseFragment {

    private static final int COLUMN_COUNT = 3;

    @BindView(R.id.book_sort_rv)
    RecyclerView mRvBookSort;

    private BookSortAdapter adapter;
    private String sortType;

    /**
     * Starts empty and only grows, because setSortData appends to it.
     */
    private List<BookSortBean> sortBeans = new ArrayList<>();
    private BookSubSortPackage subSortPackage;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_book_sort;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        adapter = new BookSortAdapter();
        mRvBookSort.setLayoutManager(new GridLayoutManager(getContext(), COLUMN_COUNT));
        mRvBookSort.setAdapter(adapter);
        if (RemoteConfig.getInstance().isBookstoreAdEnabled()) {
            // The banner is looked up in the fragment's inflated layout, so it must contain
            // kj_ad_banner.
            AdHelper.showBanner(getActivity(), getView().findViewById(R.id.kj_ad_banner));
        }
    }

    @Override
    protected void initListener() {
        super.initListener();

        adapter.setOnItemClickListener((view, position) -> {
            BookSubSortBean bean;
            // setSortData must have run before any tap, since sortType and subSortPackage are read
            // here. Any value other than "male" selects the female list, and the position must be
            // in range for that list.
            bean = sortType.equals("male") ? subSortPackage.getMale().get(position) : subSortPackage.getFemale().get(position);
            BookSortListActivity.start(getContext(), sortType, bean);
        });

    }

    @Override
    protected void loadData() {
        super.loadData();
        // The adapter receives whatever setSortData gathered before this call. Data set later is
        // not shown until loadData runs again.
        adapter.addItems(sortBeans);
    }

    public void setSortData(List<BookSortBean> sortBeanList, BookSubSortPackage subPackage, String sortType) {
        // Appends rather than replaces, so calling this twice leaves duplicate categories.
        sortBeans.addAll(sortBeanList);
        subSortPackage = subPackage;
        this.sortType = sortType;
    }

}
