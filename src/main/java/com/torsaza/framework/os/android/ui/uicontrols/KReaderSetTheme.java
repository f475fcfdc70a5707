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
 * The reader's theme panel: themes and backgrounds, day/night and brightness. The viewer is set
 * with setKJViewer.
 */
public class KReaderSetTheme extends LinearLayout implements View.OnClickListener {

    private AndroidKJViewer viewer;

    public KReaderSetTheme(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundColor(0xF0202020);
        setPadding(0, (int) (8 * density), 0, (int) (8 * density));
        String[] texts = {"主题", "日夜切换", "亮度"};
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

    public void setKJViewer(AndroidKJViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onClick(View v) {
        if (viewer == null) {
            return;
        }
        switch ((Integer) v.getTag()) {
            case 0:
                viewer.onCmd_ThemeSetting();
                break;
            case 1:
                viewer.onViewerCmd(144);
                break;
            case 2:
                viewer.onCmd_AdjustBrightness();
                break;
        }
    }
}
