/*
 * Looks up the category grid in a BookSortFragment's view and assigns it to mRvBookSort. unbind
 * nulls it again and may run only once.
 */
package kj.fiction.bq.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kj.fiction.bq.R;

public class BookSortFragment_ViewBinding implements Unbinder {
  private BookSortFragment target;

  @UiThread
  public BookSortFragment_ViewBinding(BookSortFragment target, View source) {
    this.target = target;

    // Throws if book_sort_rv is missing or is not a RecyclerView.
    target.mRvBookSort = Utils.findRequiredViewAsType(source, R.id.book_sort_rv, "field 'mRvBookSort'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BookSortFragment target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.mRvBookSort = null;
  }
}
