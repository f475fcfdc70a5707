/*
 * Attaches the refresh layout and its content list of a BookListDetailActivity to the activity's
 * fields, found by id in a root view, and nulls them on unbind.
 */
package kj.fiction.bq.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kj.fiction.bq.R;
import kj.fiction.bq.widget.RefreshLayout;

public class BookListDetailActivity_ViewBinding implements Unbinder {
  private BookListDetailActivity target;

  @UiThread
  public BookListDetailActivity_ViewBinding(BookListDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BookListDetailActivity_ViewBinding(BookListDetailActivity target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if the id is absent from the layout or the
    // view has another type.
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", RefreshLayout.class);
    target.mRvContent = Utils.findRequiredViewAsType(source, R.id.refresh_rv_content, "field 'mRvContent'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BookListDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so any later unbind trips the guard above.
    this.target = null;

    target.mRefreshLayout = null;
    target.mRvContent = null;
  }
}
