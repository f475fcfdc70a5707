/*
 * Looks up sixteen views of the book detail screen by resource id and assigns them to fields of a
 * BookDetailActivity. These cover the refresh layout, the cover image, the text views for title,
 * author, counts and brief, the hot comment header and list, and the read row. Unbind nulls those
 * same sixteen fields and drops the target, so a binding clears its activity at most once, and a
 * repeated call throws IllegalStateException.
 */
package kj.fiction.bq.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kj.fiction.bq.R;
import kj.fiction.bq.widget.RefreshLayout;

public class BookDetailActivity_ViewBinding implements Unbinder {
    private BookDetailActivity target;

    @UiThread
    public BookDetailActivity_ViewBinding(BookDetailActivity target) {
        // Uses the window's decor view as the search root, which needs the content view to be set
        // first so the ids resolve.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BookDetailActivity_ViewBinding(BookDetailActivity target, View source) {
        // Each lookup below throws if its id is absent from source or the view is not of the given
        // class, with the quoted string naming the field in the message. A layout missing any one
        // of these ids therefore fails the whole bind.
        this.target = target;

        target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", RefreshLayout.class);
        target.mIvCover = Utils.findRequiredViewAsType(source, R.id.book_detail_iv_cover, "field 'mIvCover'", ImageView.class);
        target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_title, "field 'mTvTitle'", TextView.class);
        target.mTvAuthor = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_author, "field 'mTvAuthor'", TextView.class);
        target.mTvType = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_type, "field 'mTvType'", TextView.class);
        target.mTvWordCount = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_word_count, "field 'mTvWordCount'", TextView.class);
        target.mTvLatelyUpdate = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_lately_update, "field 'mTvLatelyUpdate'", TextView.class);
        target.mTvChase = Utils.findRequiredViewAsType(source, R.id.book_list_tv_chase, "field 'mTvChase'", TextView.class);
        target.mTvRead = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_read, "field 'mTvRead'", TextView.class);
        target.mTvFollowerCount = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_follower_count, "field 'mTvFollowerCount'", TextView.class);
        target.mTvRetention = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_retention, "field 'mTvRetention'", TextView.class);
        target.mTvDayWordCount = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_day_word_count, "field 'mTvDayWordCount'", TextView.class);
        target.mTvBrief = Utils.findRequiredViewAsType(source, R.id.book_detail_tv_brief, "field 'mTvBrief'", TextView.class);
        target.mHotCommentTitle = Utils.findRequiredViewAsType(source, R.id.book_detail_ll_hot_comment, "field 'mHotCommentTitle'", LinearLayout.class);
        target.mRvHotComment = Utils.findRequiredViewAsType(source, R.id.book_detail_rv_hot_comment, "field 'mRvHotComment'", RecyclerView.class);
        target.mReadLl = Utils.findRequiredViewAsType(source, R.id.book_detial_read_ll, "field 'mReadLl'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BookDetailActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes any later unbind hit the check above instead of nulling
        // fields of an activity already released.
        this.target = null;

        // Nulling each view field lets the activity stop holding its views after unbind; the
        // fields cleared here must match the ones assigned in the constructor.
        target.mRefreshLayout = null;
        target.mIvCover = null;
        target.mTvTitle = null;
        target.mTvAuthor = null;
        target.mTvType = null;
        target.mTvWordCount = null;
        target.mTvLatelyUpdate = null;
        target.mTvChase = null;
        target.mTvRead = null;
        target.mTvFollowerCount = null;
        target.mTvRetention = null;
        target.mTvDayWordCount = null;
        target.mTvBrief = null;
        target.mHotCommentTitle = null;
        target.mRvHotComment = null;
        target.mReadLl = null;
    }
}
