/*
 * Builds the title bar in code. The title has weight 1, so it fills the space and pushes the two
 * text buttons and the icon button to the right edge. Each button gets a fixed resource id so one
 * shared listener, set through setMenuActionClick, can tell the buttons apart by getId().
 * getMoreBtn exposes the icon button itself.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.uicontrols.widget.ActionBarPopMenuImage;

/**
 * The shelf's title bar: the title, and the search (R.id.ibtn_search), sign-in
 * (R.id.ibtn_shelf_user) and more (R.id.ibtn_more) buttons, whose clicks go to the listener set
 * with setMenuActionClick.
 */
public class Titlebar extends LinearLayout {

    private final TextView titleView;

    /**
     * A TextView used as a button; it is made clickable in createTextButton.
     */
    private final TextView searchBtn;

    private final TextView signBtn;

    /**
     * Built as an ActionBarPopMenuImage but held as an ImageButton.
     */
    private final ImageButton moreBtn;

    public Titlebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // One 12 dp padding, converted to pixels, spaces the title and every button.
        int pad = (int) (12 * density);

        titleView = new TextView(context);
        titleView.setText(R.string.app_name);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(pad, 0, pad, 0);
        // Width 0 with weight 1 makes the title take all space the buttons leave, so the buttons
        // sit at the right.
        addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Ids are assigned so a shared click listener can switch on getId().
        searchBtn = createTextButton(context, R.id.ibtn_search, "搜索", pad);
        signBtn = createTextButton(context, R.id.ibtn_shelf_user, "签到", pad);

        moreBtn = new ActionBarPopMenuImage(context);
        moreBtn.setId(R.id.ibtn_more);
        moreBtn.setImageResource(R.drawable.liebiao_selector);
        // A colour of 0 is fully transparent, so only the selector image shows.
        moreBtn.setBackgroundColor(0);
        moreBtn.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
        // The top padding is half of pad and the bottom one and a half, which lifts the icon
        // within the bar. For example, at density 2 pad is 24, giving 12 on top and 36 below.
        moreBtn.setPadding(pad, pad / 2, pad, pad * 3 / 2);
        addView(moreBtn, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds a white, centred text button that fills the bar's height and returns it for the field.
     */
    private TextView createTextButton(Context context, int id, String text, int pad) {
        TextView btn = new TextView(context);
        btn.setId(id);
        btn.setText(text);
        btn.setTextColor(0xFFFFFFFF);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(pad, 0, pad, 0);
        btn.setClickable(true);
        addView(btn, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return btn;
    }

    public ImageButton getMoreBtn() {
        return moreBtn;
    }

    /**
     * One listener is shared by the three buttons; it can tell them apart by their ids.
     */
    public void setMenuActionClick(View.OnClickListener listener) {
        searchBtn.setOnClickListener(listener);
        signBtn.setOnClickListener(listener);
        moreBtn.setOnClickListener(listener);
    }
}
