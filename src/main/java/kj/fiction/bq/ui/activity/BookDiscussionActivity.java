package kj.fiction.bq.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kj.fiction.bq.R;
import kj.fiction.bq.model.bean.CommentBean;
import kj.fiction.bq.model.remote.NbsRemote;
import kj.fiction.bq.ui.adapter.BookPageLoader;
import kj.fiction.bq.ui.adapter.CommentAdapter;
import kj.fiction.bq.ui.base.BaseActivity;
import kj.fiction.bq.utils.RxUtils;
import kj.fiction.bq.utils.ToastUtils;
import kj.fiction.bq.widget.SelectorView;

/**
 * 书籍讨论：一本书的全部评论，按最新或评分排序，滑到底部加载下一页。
 */
public class BookDiscussionActivity extends BaseActivity {

    private static final String EXTRA_BOOK_ID = "extra_book_id";
    private static final String EXTRA_BOOK_NAME = "extra_book_name";
    private static final int SORT_SCORE = 1;

    SelectorView mSvSelector;

    private RecyclerView mRvContent;
    private CommentAdapter adapter;
    private final List<CommentBean> loaded = new ArrayList<>();
    private String bookId;
    private int nextPage = 1;
    private boolean loading;
    private boolean hasMore = true;

    public static void start(Context context, String bookId, String bookName) {
        Intent intent = new Intent(context, BookDiscussionActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        intent.putExtra(EXTRA_BOOK_NAME, bookName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_book_discussion;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        setTitle(getIntent().getStringExtra(EXTRA_BOOK_NAME));
        mSvSelector.setSelectData("最新", "评分最高");
        mRvContent = findViewById(R.id.book_discussion_rv_content);
        mRvContent.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CommentAdapter();
        mRvContent.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        super.initListener();
        mSvSelector.setOnItemSelectedListener(position -> showSorted());
        BookPageLoader.loadMoreAtEnd(mRvContent, this::loadData);
    }

    /**
     * Loads the next page of comments; an empty page ends the list.
     */
    @Override
    protected void loadData() {
        super.loadData();
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        addDisposable(NbsRemote.getComments(this, bookId, nextPage)
                .compose(RxUtils::applySingleSchedulers)
                .subscribe(comments -> {
                    loading = false;
                    hasMore = !comments.isEmpty();
                    nextPage++;
                    loaded.addAll(comments);
                    showSorted();
                }, e -> {
                    loading = false;
                    ToastUtils.showToast("评论加载失败");
                }));
    }

    private void showSorted() {
        List<CommentBean> sorted = new ArrayList<>(loaded);
        if (mSvSelector.getSelected() == SORT_SCORE) {
            Collections.sort(sorted, (a, b) -> Float.compare(b.score, a.score));
        } else {
            // Dates come as "yyyy-MM-dd HH:mm:ss", so the text order is the time order.
            Collections.sort(sorted, (a, b) -> String.valueOf(b.date).compareTo(String.valueOf(a.date)));
        }
        adapter.refreshItems(sorted);
    }
}
