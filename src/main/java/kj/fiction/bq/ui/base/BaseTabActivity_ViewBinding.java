/*
 * Fills BaseTabActivity's tab row and content frame from the view tree by id, and nulls both
 * fields again on unbind.
 */
package kj.fiction.bq.ui.base;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kj.fiction.bq.R;

public class BaseTabActivity_ViewBinding implements Unbinder {
    private BaseTabActivity target;

    @UiThread
    public BaseTabActivity_ViewBinding(BaseTabActivity target) {
        // The activity form looks up the views under the window's decor view, so the whole screen
        // is searched.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BaseTabActivity_ViewBinding(BaseTabActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has another type; the
        // quoted field name goes into that error message.
        target.mLlTabs = Utils.findRequiredViewAsType(source, R.id.tab_ll_tabs, "field 'mLlTabs'", LinearLayout.class);
        target.mFlContent = Utils.findRequiredViewAsType(source, R.id.tab_fl_content, "field 'mFlContent'", FrameLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BaseTabActivity target = this.target;
        // A second unbind throws, like the subclass bindings.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is dropped before its fields are cleared, so a repeated call reaches the
        // throw above.
        this.target = null;

        target.mLlTabs = null;
        target.mFlContent = null;
    }
}
