/*
 * Extends the base tab binding. The superclass constructor binds its own views from the same root
 * first, and then the tag list, filter checkbox and filter list are found by id. Unbind clears
 * these three fields and then hands off to the superclass unbind.
 */
package kj.fiction.bq.ui.activity;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import butterknife.internal.Utils;

import kj.fiction.bq.R;
import kj.fiction.bq.ui.base.BaseTabActivity_ViewBinding;

public class BookListActivity_ViewBinding extends BaseTabActivity_ViewBinding {
  /**
   * Typed reference kept apart from the superclass's own, so each level nulls its own.
   */
  private BookListActivity target;

  @UiThread
  public BookListActivity_ViewBinding(BookListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BookListActivity_ViewBinding(BookListActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mRvTag = Utils.findRequiredViewAsType(source, R.id.book_list_rv_tag_horizon, "field 'mRvTag'", RecyclerView.class);
    target.mCbFilter = Utils.findRequiredViewAsType(source, R.id.book_list_cb_filter, "field 'mCbFilter'", CheckBox.class);
    target.mRvFilter = Utils.findRequiredViewAsType(source, R.id.book_list_rv_tag_filter, "field 'mRvFilter'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    BookListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRvTag = null;
    target.mCbFilter = null;
    target.mRvFilter = null;

    // Called last, so the base tab views are released after this class's fields.
    super.unbind();
  }
}
