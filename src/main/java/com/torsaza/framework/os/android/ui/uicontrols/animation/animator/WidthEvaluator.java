/*
 * Interpolates an integer like its parent evaluator and, on every evaluation, writes the result
 * into the target view's layout width, so an int animation resizes the view frame by frame.
 */
package com.torsaza.framework.os.android.ui.uicontrols.animation.animator;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.IntEvaluator;

public class WidthEvaluator extends IntEvaluator {

    /**
     *  这个view必须是带width的view
     */
    private View targetView;

    public WidthEvaluator(View view) {
        targetView = view;
    }

    /**
     *  在动画中回调这个方法，赋值
     */
    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int width = super.evaluate(fraction, startValue, endValue);

        ViewGroup.LayoutParams param = targetView.getLayoutParams();
        param.width = width;
        // Writing the params back is what requests a new layout; changing the width field alone
        // does not.
        targetView.setLayoutParams(param);

        return width;
    }
}
