/*
 * Splits a horizontal bar into two equal text parts, with one part always chosen. A click on a
 * part sets the chosen state, recolours both parts and, if a SwitchClick is set, reports true for
 * "获得" or false for "消耗". The state starts true, and the constructor only paints it without
 * calling any listener.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A two-part switch: "获得" (more, true) and "消耗" (less, false). A tap on the part not chosen
 * chooses it and reports the new state to the SwitchClick. It starts on "获得".
 */
public class SwitchView extends LinearLayout implements View.OnClickListener {

    /**
     * Called only when the choice actually changes, with true for "获得" and false for "消耗".
     */
    public interface SwitchClick {
        void onClick(boolean isMore);
    }

    /**
     * The blue and white are swapped between background and text to mark the chosen part.
     */
    private static final int COLOR_ON_BG = 0xFF1E88E5;
    private static final int COLOR_OFF_BG = 0xFFFFFFFF;

    private final TextView moreView;

    private final TextView lessView;

    private boolean isMore = true;

    private SwitchClick switchClick;

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        moreView = createPart(context, "获得");
        lessView = createPart(context, "消耗");
        updateState();
    }

    /**
     * Each part gets width 0 and weight 1, so the two parts split the bar evenly. Padding is 16 dp
     * by 6 dp, and this view listens to every part.
     */
    private TextView createPart(Context context, String text) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setPadding((int) (16 * density), (int) (6 * density), (int) (16 * density),
                (int) (6 * density));
        tv.setOnClickListener(this);
        addView(tv, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return tv;
    }

    public void setOnSwitchClick(SwitchClick switchClick) {
        this.switchClick = switchClick;
    }

    /**
     * The chosen part is filled blue with white text, and the other part is white with blue text.
     */
    private void updateState() {
        moreView.setBackgroundColor(isMore ? COLOR_ON_BG : COLOR_OFF_BG);
        moreView.setTextColor(isMore ? COLOR_OFF_BG : COLOR_ON_BG);
        lessView.setBackgroundColor(isMore ? COLOR_OFF_BG : COLOR_ON_BG);
        lessView.setTextColor(isMore ? COLOR_ON_BG : COLOR_OFF_BG);
    }

    @Override
    public void onClick(View v) {
        // Any click that is not on the "获得" part counts as the "消耗" part.
        boolean more = (v == moreView);
        // A tap on the part already chosen changes nothing and calls no listener.
        if (more == isMore) {
            return;
        }
        isMore = more;
        updateState();
        if (switchClick != null) {
            switchClick.onClick(isMore);
        }
    }
}
