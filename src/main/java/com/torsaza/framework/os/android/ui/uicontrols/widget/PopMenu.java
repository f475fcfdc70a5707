/*
 * A drop-down menu built in code as a dialog: the constructor stacks a hidden row of header icons
 * over a list, setItems and setHeaderViewItems fill them, and showAsDropDown places the window
 * from the anchor's screen position. The setters only store values, so they take effect at the
 * next showAsDropDown. List and icon clicks both pass this dialog to their listeners, so a
 * listener can close it.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A drop-down menu shown next to an anchor view: an optional row of header icons over a list of
 * texts. Clicks report the menu itself as the DialogInterface and the item's index.
 */
public class PopMenu extends Dialog {

    /** 水平对齐：菜单右边与锚点右边对齐 */
    public static final int GRAVITY_RIGHT = 0;
    /** 水平对齐：菜单左边与锚点左边对齐 */
    public static final int GRAVITY_LEFT = 1;
    /** 垂直对齐：菜单显示在锚点上方；其他值显示在下方 */
    public static final int VGRAVITY_ABOVE = 4;

    /**
     * which is the icon's index in the array given to setHeaderViewItems.
     */
    public interface OnHeaderViewItemClickListener {
        void OnItemClick(DialogInterface dialog, View view, int which);
    }

    private final LinearLayout root;

    private final LinearLayout headerRow;

    private final ListView listView;

    private float scaleWidth = 1f;

    private int gravity = GRAVITY_RIGHT;

    /**
     * Only VGRAVITY_ABOVE changes anything; any other value puts the menu below the anchor.
     */
    private int vGravity = 0;

    private int vOffset = 0;

    public PopMenu(Context context) {
        super(context);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFAFAFA);
        headerRow = new LinearLayout(context);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setVisibility(View.GONE);
        root.addView(headerRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView = new ListView(context);
        listView.setCacheColorHint(0);
        root.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves the root's light colour as the only visible
            // frame, and clearing FLAG_DIM_BEHIND keeps the screen behind from darkening.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Replaces any earlier adapter and click listener. With a listener the menu stays open after a
     * click unless the listener dismisses it; with null a click only closes it.
     */
    public void setItems(final CharSequence[] items, final DialogInterface.OnClickListener listener) {
        final float density = getContext().getResources().getDisplayMetrics().density;
        listView.setAdapter(new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(0xFF212121);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                // A minimum row height of 44dp, using the density read when setItems ran, e.g.
                // 88px at density 2.
                tv.setMinHeight((int) (44 * density));
                return tv;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onClick(PopMenu.this, position);
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * Resolves each resource id with getText, then hands the texts and listener to the
     * CharSequence overload.
     */
    public void setItems(int[] textIds, DialogInterface.OnClickListener listener) {
        CharSequence[] texts = new CharSequence[textIds.length];
        for (int i = 0; i < textIds.length; i++) {
            texts[i] = getContext().getText(textIds[i]);
        }
        setItems(texts, listener);
    }

    public void setHeaderViewItems(int[] iconIds, final OnHeaderViewItemClickListener listener) {
        // Old icons are removed first, so each call replaces the row rather than adding to it.
        headerRow.removeAllViews();
        for (int i = 0; i < iconIds.length; i++) {
            final int which = i;
            ImageButton btn = new ImageButton(getContext());
            btn.setImageResource(iconIds[i]);
            btn.setBackgroundColor(0);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener an icon click does nothing, and the menu stays open.
                    if (listener != null) {
                        listener.OnItemClick(PopMenu.this, v, which);
                    }
                }
            });
            headerRow.addView(btn, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        headerRow.setVisibility(iconIds.length > 0 ? View.VISIBLE : View.GONE);
    }

    /** 菜单宽度为锚点宽度乘以该值 */
    public void setScaleWidth(float scale) {
        this.scaleWidth = scale;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setVGravity(int vGravity) {
        this.vGravity = vGravity;
    }

    /** 垂直方向的额外偏移（像素） */
    public void setVOffset(int vOffset) {
        this.vOffset = vOffset;
    }

    /**
     * Shows the menu next to the anchor: below it (or above with VGRAVITY_ABOVE), aligned on the
     * right or left edge, and kept inside the screen.
     */
    public void showAsDropDown(View anchor) {
        Window window = getWindow();
        if (window != null && anchor != null) {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            int[] loc = new int[2];
            anchor.getLocationOnScreen(loc);
            // Example: an anchor 150px wide with scale 2 gives a 300px menu. A width of 0 or less,
            // as for an anchor not yet laid out, falls back to half the screen width.
            int width = (int) (anchor.getWidth() * scaleWidth);
            if (width <= 0) {
                width = dm.widthPixels / 2;
            }
            width = Math.min(width, dm.widthPixels);
            // On a 1080px screen with the anchor at x 900 and a 300px menu, right alignment gives
            // 750; left gives 900, which the clamp below pulls to 780 so the menu ends at the
            // screen edge.
            int x = gravity == GRAVITY_LEFT ? loc[0] : loc[0] + anchor.getWidth() - width;
            x = Math.max(0, Math.min(x, dm.widthPixels - width));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = width;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.x = x;
            // Above the anchor, the window uses bottom gravity, so y counts up from the screen's
            // bottom: a 1920px screen and an anchor top at 1700 give y 220, putting the menu's
            // bottom on the anchor's top. Here a positive vOffset moves the menu up; below the
            // anchor it moves it down.
            if (vGravity == VGRAVITY_ABOVE) {
                lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                lp.y = dm.heightPixels - loc[1] + vOffset;
            } else {
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                lp.y = loc[1] + anchor.getHeight() + vOffset;
            }
            window.setAttributes(lp);
        }
        // Shown even when the window or anchor is null, then with the window's existing
        // attributes.
        show();
    }
}
