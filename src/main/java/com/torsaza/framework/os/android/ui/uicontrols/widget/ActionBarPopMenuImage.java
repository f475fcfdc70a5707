/*
 * An image button whose label text comes from a string resource named like its image. The label is
 * drawn in white under the icon and also used as the content description. A click opens its
 * PopMenu once items have been set, either by setItems or by setHeaderViewItems. The width scale
 * and gravity are passed through to the menu.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * An action-bar image button that opens a PopMenu below itself when clicked.
 */
public class ActionBarPopMenuImage extends ImageButton implements View.OnClickListener {

    private final PopMenu menu;

    /**
     * Set by either of the two item setters. Until then clicks open nothing.
     */
    private boolean hasItems;

    /** 图标下的文字: 与图标同名的字符串 (values/icon_words.xml), 没有时为 null */
    private String label;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ActionBarPopMenuImage(Context context) {
        this(context, null);
    }

    public ActionBarPopMenuImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = new PopMenu(context);
        super.setOnClickListener(this);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 10 sp converted with scaledDensity, so the label follows the user's font size setting.
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        Resources res = getResources();
        try {
            // Looks up a string with the same entry name as the image in the image's package. For
            // a drawable named "x", this is the string named "x"; an id of 0 means there is none,
            // and the label becomes null.
            int id = res.getIdentifier(res.getResourceEntryName(resId), "string", res.getResourcePackageName(resId));
            label = id != 0 ? res.getString(id) : null;
        } catch (Resources.NotFoundException e) {
            label = null;
        }
        // The content description follows the label and is null when there is none.
        setContentDescription(label);
    }

    /** 文字画在下边距里 */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (label != null) {
            // The baseline sits the text's descent plus 2 px above the bottom edge, so the label
            // is centred horizontally and its lowest strokes stay 2 px inside the view.
            canvas.drawText(label, getWidth() / 2f, getHeight() - textPaint.descent() - 2, textPaint);
        }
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
