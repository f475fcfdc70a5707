/*
 * Looks up the shelf's scrolling refresh list in a BookShelfFragment's view and assigns it to the
 * fragment's field. unbind clears it again and throws if it is called a second time.
 */
package kj.fiction.bq.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kj.fiction.bq.R;
import kj.fiction.bq.widget.refresh.ScrollRefreshRecyclerView;

public class BookShelfFragment_ViewBinding implements Unbinder {
  private BookShelfFragment target;

  @UiThread
  public BookShelfFragment_ViewBinding(BookShelfFragment target, View source) {
    this.target = target;

    // Throws at bind time if the layout lacks this id or the view is not a
    // ScrollRefreshRecyclerView.
    target.mRvContent = Utils.findRequiredViewAsType(source, R.id.book_shelf_rv_content, "field 'mRvContent'", ScrollRefreshRecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BookShelfFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.mRvContent = null;
  }
}
