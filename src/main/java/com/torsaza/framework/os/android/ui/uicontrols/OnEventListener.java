package com.torsaza.framework.os.android.ui.uicontrols;

import android.view.View;

/**
 * Clicks and long presses on the items of the reader's bars; which is the item's command number.
 */
public interface OnEventListener {

    boolean onClickItem(View v, int which);

    boolean onLongPressItem(View v, int which);
}
