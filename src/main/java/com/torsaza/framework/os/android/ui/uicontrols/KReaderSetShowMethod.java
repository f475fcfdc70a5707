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
 * The reader's page-turning panel: turn pages, drag (scroll) mode, and the gesture settings.
 */
public class KReaderSetShowMethod extends LinearLayout implements View.OnClickListener {

    private AndroidKJViewer viewer;

    public KReaderSetShowMethod(Context context, AndroidKJViewer viewer) {
        super(context);
        this.viewer = viewer;
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundColor(0xF0202020);
        setPadding(0, (int) (8 * density), 0, (int) (8 * density));
        String[] texts = {"翻页模式", "拖动模式", "手势设置"};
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
        if (viewer == null) {
            return;
        }
        switch ((Integer) v.getTag()) {
            case 0:
                viewer.changePageMode(true);
                break;
            case 1:
                viewer.changePageMode(false);
                break;
            case 2:
                viewer.onViewerCmd(103);
                break;
        }
    }
}
