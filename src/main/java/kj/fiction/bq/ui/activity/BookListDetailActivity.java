package kj.fiction.bq.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import io.reactivex.disposables.Disposable;
import kj.fiction.bq.R;
import kj.fiction.bq.ui.adapter.BookPageLoader;
import kj.fiction.bq.ui.base.BaseActivity;
import kj.fiction.bq.widget.RefreshLayout;

/**
 * 书单详情：书单（cv）中的书籍，滑到底部加载下一页，点书进入详情。
 */
public class BookListDetailActivity extends BaseActivity {

    private static final String EXTRA_CV = "extra_cv";
    private static final String EXTRA_NAME = "extra_name";

    RefreshLayout mRefreshLayout;
    RecyclerView mRvContent;

    private BookPageLoader pages;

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
        setTitle(getIntent().getStringExtra(EXTRA_NAME));
        pages = new BookPageLoader(this, mRvContent, mRefreshLayout, getIntent().getStringExtra(EXTRA_CV),
                this::loadData);
    }

    @Override
    protected void loadData() {
        super.loadData();
        Disposable d = pages.loadNext();
        if (d != null) {
            addDisposable(d);
        }
    }
}
