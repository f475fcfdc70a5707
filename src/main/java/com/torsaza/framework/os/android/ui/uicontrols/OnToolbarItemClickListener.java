package com.torsaza.framework.os.android.ui.uicontrols;

import android.view.View;

/**
 * Click on an item of an IconToolbar; the item's id is R.id.toolbar_item1 plus its index.
 */
public interface OnToolbarItemClickListener extends View.OnClickListener {

    @Override
    void onClick(View v);
}
