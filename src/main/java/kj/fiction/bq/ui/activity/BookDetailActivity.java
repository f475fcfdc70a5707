/*
 * start passes the book id, and initView reads it back and sets up the hot-comment list. loadData
 * zips the detail with comment pages 1 and 2, and showDetail fills the views and stores bookInfo.
 * The follow, read and discussion handlers return early while bookInfo is null, so they do nothing
 * until a load succeeds. collectBook keeps its button disabled while the request runs.
 */
package kj.fiction.bq.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.util.ChargeCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kj.fiction.bq.R;
import kj.fiction.bq.model.bean.CommentBean;
import kj.fiction.bq.model.bean.DetailBean;
import kj.fiction.bq.model.remote.NbsRemote;
import kj.fiction.bq.ui.adapter.CommentAdapter;
import kj.fiction.bq.ui.base.BaseActivity;
import kj.fiction.bq.utils.AdHelper;
import kj.fiction.bq.utils.RemoteConfig;
import kj.fiction.bq.utils.RxUtils;
import kj.fiction.bq.utils.StringUtils;
import kj.fiction.bq.utils.ToastUtils;
import kj.fiction.bq.widget.RefreshLayout;

/**
 * 书籍详情：书的信息与热门评论，可收藏（追书）、开始阅读，点热门评论标题进入讨论页。
 */
public class BookDetailActivity extends BaseActivity {

    private static final String EXTRA_BOOK_ID = "extra_book_id";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** 热门评论显示条数 */
    private static final int HOT_COMMENT_COUNT = 3;

    RefreshLayout mRefreshLayout;
    ImageView mIvCover;
    TextView mTvTitle;
    TextView mTvAuthor;
    TextView mTvType;
    TextView mTvWordCount;
    TextView mTvLatelyUpdate;
    TextView mTvChase;
    TextView mTvRead;
    TextView mTvFollowerCount;
    TextView mTvRetention;
    TextView mTvDayWordCount;
    TextView mTvBrief;
    LinearLayout mHotCommentTitle;
    RecyclerView mRvHotComment;
    LinearLayout mReadLl;

    private String bookId;
    private NBSBookInfo bookInfo;
    private CommentAdapter hotCommentAdapter;

    public static void start(Context context, String bookId) {
        Intent intent = new Intent(context, BookDetailActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        // Android refuses to start an activity from a non-Activity context unless
        // FLAG_ACTIVITY_NEW_TASK is set.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_book_detail;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        hotCommentAdapter = new CommentAdapter();
        mRvHotComment.setLayoutManager(new LinearLayoutManager(this));
        mRvHotComment.setNestedScrollingEnabled(false);
        mRvHotComment.setAdapter(hotCommentAdapter);
        // The detail reply carries no follower, retention or daily word figures.
        mTvFollowerCount.setVisibility(View.GONE);
        mTvRetention.setVisibility(View.GONE);
        mTvDayWordCount.setVisibility(View.GONE);
        // The banner is added only when the remote config turns it on for this page.
        if (RemoteConfig.getInstance().isBookDetailAdEnabled()) {
            AdHelper.showBanner(this, findViewById(R.id.kj_ad_banner));
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        mRefreshLayout.setOnReloadingListener(this::loadData);
        // collectBook returns early until the detail has loaded.
        mTvChase.setOnClickListener(v -> collectBook());
        mReadLl.setOnClickListener(v -> {
            // Reading goes through ChargeCenter, which keeps the purchase checks of paid chapters.
            if (bookInfo != null) {
                new ChargeCenter(this).OnlineRead(bookInfo);
            }
        });
        mHotCommentTitle.setOnClickListener(v -> {
            if (bookInfo != null) {
                BookDiscussionActivity.start(this, bookId, bookInfo.name);
            }
        });
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Only a failed detail request reaches showError, because failed comment pages are
        // replaced by empty lists.
        mRefreshLayout.showLoading();
        // A comment page that fails leaves the detail without those comments.
        addDisposable(RxUtils.zipToDetail(NbsRemote.getBookDetail(this, bookId),
                NbsRemote.getComments(this, bookId, 1).onErrorReturnItem(new ArrayList<>()),
                NbsRemote.getComments(this, bookId, 2).onErrorReturnItem(new ArrayList<>()))
                .compose(RxUtils::applySingleSchedulers)
                .subscribe(this::showDetail, e -> mRefreshLayout.showError()));
    }

    private void showDetail(DetailBean<NBSBookInfo> bean) {
        // Setting bookInfo here is what enables the click handlers set in initListener.
        bookInfo = bean.detail;
        mTvTitle.setText(bookInfo.name);
        mTvAuthor.setText(bookInfo.author);
        // es 为 "e" 表示已完结，其余为连载
        mTvType.setText(TextUtils.isEmpty(bookInfo.es) ? (bookInfo.isCharge == 1 ? "收费" : "免费")
                : ("e".equals(bookInfo.es) ? "完结" : "连载") + " | " + (bookInfo.isCharge == 1 ? "收费" : "免费"));
        // volumeCount is shown as the chapter count.
        mTvWordCount.setText("共" + bookInfo.volumeCount + "章");
        String update = bookInfo.itemTimestamp == null ? "" : StringUtils.getRelativeTime(bookInfo.itemTimestamp, DATE_FORMAT);
        // When getRelativeTime gives an empty string, the raw timestamp is shown instead, and a
        // null timestamp also ends up as the text.
        mTvLatelyUpdate.setText(TextUtils.isEmpty(update) ? bookInfo.itemTimestamp : update);
        mTvBrief.setText(bookInfo.description);
        // Without a cover URL, the image view keeps whatever it already showed.
        if (!TextUtils.isEmpty(bookInfo.coverUrl)) {
            Glide.with(this).load(bookInfo.coverUrl).into(mIvCover);
        }

        // 热门评论：前两页评论中评分最高的几条
        List<CommentBean> comments = new ArrayList<>(bean.comments);
        // The two pages are merged, which gives up to 12 comments at 6 per page.
        comments.addAll(bean.nextComments);
        // Sorts by highest score first. Collections.sort is stable, so equal scores keep their
        // page order.
        Collections.sort(comments, (a, b) -> Float.compare(b.score, a.score));
        // For example, 12 comments give the top 3, 2 comments give both, and none gives an empty
        // list, which hides the section below.
        List<CommentBean> hot = comments.subList(0, Math.min(HOT_COMMENT_COUNT, comments.size()));
        hotCommentAdapter.refreshItems(hot);
        int commentVisibility = hot.isEmpty() ? View.GONE : View.VISIBLE;
        mHotCommentTitle.setVisibility(commentVisibility);
        mRvHotComment.setVisibility(commentVisibility);
        mRefreshLayout.showFinish();
    }

    private void collectBook() {
        if (bookInfo == null) {
            return;
        }
        // Disabling stops repeated taps while the request runs. The button stays disabled after
        // success and is enabled again only on error.
        mTvChase.setEnabled(false);
        addDisposable(NbsRemote.collectBook(this, bookInfo)
                .compose(RxUtils::applySingleSchedulers)
                .subscribe(result -> {
                    // Only this screen's copy of the book is marked as on the shelf.
                    bookInfo.isInBookShelf = true;
                    mTvChase.setText("已收藏");
                    ToastUtils.showToast("收藏成功，可在书架中阅读");
                }, e -> {
                    mTvChase.setEnabled(true);
                    ToastUtils.showToast("收藏失败：" + e.getMessage());
                }));
    }
}
