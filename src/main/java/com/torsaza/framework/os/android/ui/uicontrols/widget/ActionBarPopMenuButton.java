/*
 * A button that registers itself as its own click listener and shows its PopMenu below itself when
 * clicked. The setters pass the menu's items, width scale, vertical side and offset straight
 * through to the PopMenu.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * An action-bar text button (such as "更多") that opens a PopMenu of items when clicked.
 */
public class ActionBarPopMenuButton extends Button implements View.OnClickListener {

    private final PopMenu menu;

    /**
     * Set by setItems. Until then clicks open nothing.
     */
    private boolean hasItems;

    public ActionBarPopMenuButton(Context context) {
        this(context, null);
    }

    public ActionBarPopMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = new PopMenu(context);
        // Uses super's setter to register this button as its own click handler.
        super.setOnClickListener(this);
    }

    public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        menu.setItems(items, listener);
        hasItems = true;
    }

    /** 菜单宽度为按钮宽度乘以该值 */
    public void setDropdownListScaleWidth(float scale) {
        menu.setScaleWidth(scale);
    }

    /** PopMenu.VGRAVITY_ABOVE 显示在按钮上方，其他值在下方 */
    public void setDropdownListVGravity(int vGravity) {
        menu.setVGravity(vGravity);
    }

    public void setDropdownListVOffset(int offset) {
        menu.setVOffset(offset);
    }

    @Override
    public void onClick(View v) {
        // Shows the menu, anchored to this button, only after items have been given.
        if (hasItems) {
            menu.showAsDropDown(this);
        }
    }
}
