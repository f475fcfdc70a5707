/*
 * Binds the billboard screen's three views (a refresh layout and two expandable lists) onto fields
 * of a BillboardActivity by resource id, and clears them on unbind. One of the constructors must
 * run before unbind. Unbind works once per binding, because a second call finds no target and
 * throws.
 */
package kj.fiction.bq.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kj.fiction.bq.R;
import kj.fiction.bq.widget.RefreshLayout;

public class BillboardActivity_ViewBinding implements Unbinder {
    private BillboardActivity target;

    @UiThread
    public BillboardActivity_ViewBinding(BillboardActivity target) {
        // Searches from the window's decor view, so the activity's content must already be set or
        // the required lookups fail.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BillboardActivity_ViewBinding(BillboardActivity target, View source) {
        this.target = target;

        target.mRlRefresh = Utils.findRequiredViewAsType(source, R.id.billboard_rl_refresh, "field 'mRlRefresh'", RefreshLayout.class);
        target.mElvBoy = Utils.findRequiredViewAsType(source, R.id.billboard_elv_boy, "field 'mElvBoy'", ExpandableListView.class);
        target.mElvGirl = Utils.findRequiredViewAsType(source, R.id.billboard_elv_girl, "field 'mElvGirl'", ExpandableListView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BillboardActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRlRefresh = null;
        target.mElvBoy = null;
        target.mElvGirl = null;
    }
}
