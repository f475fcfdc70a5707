/*
 * Attaches the selector view of a BookDiscussionActivity to its mSvSelector field, found by id
 * under a root view, and detaches it on unbind. The one-argument constructor passes the window's
 * decor view as that root.
 */
package kj.fiction.bq.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kj.fiction.bq.R;
import kj.fiction.bq.widget.SelectorView;

public class BookDiscussionActivity_ViewBinding implements Unbinder {
  private BookDiscussionActivity target;

  @UiThread
  public BookDiscussionActivity_ViewBinding(BookDiscussionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BookDiscussionActivity_ViewBinding(BookDiscussionActivity target, View source) {
    this.target = target;

    target.mSvSelector = Utils.findRequiredViewAsType(source, R.id.book_discussion_sv_selector, "field 'mSvSelector'", SelectorView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BookDiscussionActivity target = this.target;
    // A second unbind call throws here rather than clearing the field twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSvSelector = null;
  }
}
