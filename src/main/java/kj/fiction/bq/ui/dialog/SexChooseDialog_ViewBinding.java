/*
 * Wires a SexChooseDialog's close image and its two buttons from the view tree into the dialog's
 * fields, and sends clicks on all three to the dialog's single onClick. Each view is also kept
 * here so that unbind can later detach its listener. Build the binding once, then unbind once: a
 * second unbind throws.
 */
package kj.fiction.bq.ui.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import kj.fiction.bq.R;

public class SexChooseDialog_ViewBinding implements Unbinder {
  private SexChooseDialog target;

  private View viewIvClose;

  private View viewBtnBoy;

  private View viewBtnGirl;

  @UiThread
  public SexChooseDialog_ViewBinding(SexChooseDialog target) {
    // Searches from the dialog window's decor view, so the window must already exist when this
    // constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SexChooseDialog_ViewBinding(final SexChooseDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.choose_iv_close, "field 'mIvClose' and method 'onClick'");
    target.mIvClose = Utils.castView(view, R.id.choose_iv_close, "field 'mIvClose'", ImageView.class);
    viewIvClose = view;
    // The debouncing listener skips a rapid repeat tap, so one quick double tap reaches onClick
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.choose_btn_boy, "field 'mBtnBoy' and method 'onClick'");
    target.mBtnBoy = Utils.castView(view, R.id.choose_btn_boy, "field 'mBtnBoy'", Button.class);
    viewBtnBoy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.choose_btn_girl, "field 'mBtnGirl' and method 'onClick'");
    target.mBtnGirl = Utils.castView(view, R.id.choose_btn_girl, "field 'mBtnGirl'", Button.class);
    viewBtnGirl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SexChooseDialog target = this.target;
    // A second unbind finds target already null and fails loudly instead of clearing views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing target first means that a repeat call hits the guard above, even though the stored
    // views are cleared further down.
    this.target = null;

    target.mIvClose = null;
    target.mBtnBoy = null;
    target.mBtnGirl = null;

    // The listeners capture the dialog, so removing them stops the views from keeping it reachable
    // after unbind.
    viewIvClose.setOnClickListener(null);
    viewIvClose = null;
    viewBtnBoy.setOnClickListener(null);
    viewBtnBoy = null;
    viewBtnGirl.setOnClickListener(null);
    viewBtnGirl = null;
  }
}
