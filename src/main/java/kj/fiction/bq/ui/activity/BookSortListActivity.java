package kj.fiction.bq.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kj.fiction.bq.R;
import kj.fiction.bq.model.bean.BookSubSortBean;
import kj.fiction.bq.ui.base.BaseActivity;
import kj.fiction.bq.ui.fragment.BillBookFragment;

/**
 * 分类书籍：分类页点开的一个分类下的书籍列表。
 */
public class BookSortListActivity extends BaseActivity {

    public static final String EXTRA_SORT_TYPE = "extra_sort_type";
    public static final String EXTRA_SUB_SORT = "extra_sub_sort";

    /**
     * sortType is "male" or "female", the list that the bean comes from.
     */
    public static void start(Context context, String sortType, BookSubSortBean bean) {
        Intent intent = new Intent(context, BookSortListActivity.class);
        intent.putExtra(EXTRA_SORT_TYPE, sortType);
        intent.putExtra(EXTRA_SUB_SORT, bean);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_book_sort_list;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        String sortType = getIntent().getStringExtra(EXTRA_SORT_TYPE);
        BookSubSortBean bean = (BookSubSortBean) getIntent().getSerializableExtra(EXTRA_SUB_SORT);
        setTitle(("male".equals(sortType) ? "男生" : "女生") + " · " + bean.name);
        // A recreated activity keeps the fragment the system restored.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.book_sort_list_fl_content, BillBookFragment.newInstance(bean.cv))
                    .commit();
        }
    }
}
