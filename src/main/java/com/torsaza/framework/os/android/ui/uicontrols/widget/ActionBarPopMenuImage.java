package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * An action-bar image button that opens a PopMenu below itself when clicked.
 */
public class ActionBarPopMenuImage extends ImageButton implements View.OnClickListener {

    private final PopMenu menu;

    private boolean hasItems;

    public ActionBarPopMenuImage(Context context) {
        this(context, null);
    }

    public ActionBarPopMenuImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = new PopMenu(context);
        super.setOnClickListener(this);
    }

    public void setItems(int[] textIds, DialogInterface.OnClickListener listener) {
        menu.setItems(textIds, listener);
        hasItems = true;
    }

    public void setHeaderViewItems(int[] iconIds, PopMenu.OnHeaderViewItemClickListener listener) {
        menu.setHeaderViewItems(iconIds, listener);
        hasItems = true;
    }

    /** 菜单宽度为按钮宽度乘以该值 */
    public void setDropdownListScaleWidth(float scale) {
        menu.setScaleWidth(scale);
    }

    /** PopMenu.GRAVITY_RIGHT 或 PopMenu.GRAVITY_LEFT */
    public void setDropdownListGravity(int gravity) {
        menu.setGravity(gravity);
    }

    @Override
    public void onClick(View v) {
        if (hasItems) {
            menu.showAsDropDown(this);
        }
    }
}
