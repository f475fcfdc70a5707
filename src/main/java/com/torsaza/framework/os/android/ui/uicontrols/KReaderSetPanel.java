package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * A row of text buttons of the reader's settings panels (font, page turning, theme). A click on
 * button i runs onItemClick(i) while the panel has a viewer.
 */
abstract class KReaderSetPanel extends LinearLayout implements View.OnClickListener {

    protected AndroidKJViewer viewer;

    KReaderSetPanel(Context context, AndroidKJViewer viewer, String[] texts) {
        super(context);
        this.viewer = viewer;
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundColor(0xF0202020);
        setPadding(0, (int) (8 * density), 0, (int) (8 * density));
        for (int i = 0; i < texts.length; i++) {
            TextView tv = new TextView(context);
            tv.setText(texts[i]);
            tv.setTag(i);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
            tv.setOnClickListener(this);
            addView(tv, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void show(int animRes) {
        setVisibility(View.VISIBLE);
        if (animRes != 0) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), animRes));
        }
    }

    public void hide(int animRes) {
        if (animRes != 0) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), animRes));
        }
        setVisibility(View.GONE);
    }

    public boolean getShowStatus() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        if (viewer != null) {
            onItemClick((Integer) v.getTag());
        }
    }

    /** Runs the command of button index on the viewer. */
    protected abstract void onItemClick(int index);
}
