/*
 * Looks up the refresh layout and content list in a BillBookFragment's view and assigns them to
 * its fields. unbind nulls those fields and may run only once per binding.
 */
package kj.fiction.bq.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kj.fiction.bq.R;
import kj.fiction.bq.widget.RefreshLayout;

public class BillBookFragment_ViewBinding implements Unbinder {
  private BillBookFragment target;

  @UiThread
  public BillBookFragment_ViewBinding(BillBookFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has a different type, so a
    // mismatched layout fails here rather than later.
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", RefreshLayout.class);
    target.mRvContent = Utils.findRequiredViewAsType(source, R.id.refresh_rv_content, "field 'mRvContent'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BillBookFragment target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.mRefreshLayout = null;
    target.mRvContent = null;
  }
}
