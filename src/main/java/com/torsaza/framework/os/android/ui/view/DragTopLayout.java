/*
 * openTopView and closeTopView go through moveTo, which sets openRatio at once or animates it;
 * each change of the ratio requests a layout, and onMeasure and onLayout turn it into a pixel
 * offset of the top view's height. The first child is the top view and the last is the content,
 * but only when there are at least two children.
 */
package com.torsaza.framework.os.android.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout of two children: a top view and, under it, the content. When the top view is open
 * the content starts below it; when closed the content moves up over the whole layout and the
 * top view is hidden. Opening and closing can be animated. It starts closed.
 */
public class DragTopLayout extends ViewGroup {

    private static final int ANIM_DURATION = 300;

    /** 0 关闭，1 完全展开 */
    private float openRatio = 0f;

    /**
     * Kept so a new move can cancel one still running.
     */
    private ValueAnimator animator;

    public DragTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void openTopView(boolean anim) {
        moveTo(1f, anim);
    }

    public void closeTopView(boolean anim) {
        moveTo(0f, anim);
    }

    private void moveTo(float target, boolean anim) {
        // Cancelling first stops an old animation from overwriting the ratio this move sets.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // With no animation wanted, or before the first layout gives a height, the ratio jumps
        // straight to the target.
        if (!anim || getHeight() == 0) {
            setOpenRatio(target);
            return;
        }
        animator = ValueAnimator.ofFloat(openRatio, target);
        // Duration scales with the distance left: moving from 0.5 to 1 takes 150ms, a full move
        // 300ms.
        animator.setDuration((long) (ANIM_DURATION * Math.abs(target - openRatio)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenRatio((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setOpenRatio(float ratio) {
        openRatio = ratio;
        View top = getTopView();
        if (top != null) {
            // INVISIBLE rather than GONE keeps the top view measured, so its height is known when
            // opening starts from 0.
            top.setVisibility(ratio > 0f ? View.VISIBLE : View.INVISIBLE);
        }
        requestLayout();
    }

    /**
     * With a single child there is no top view; that child is the content.
     */
    private View getTopView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View getContentView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getOffset() {
        View top = getTopView();
        // Example: a 200px top view at ratio 0.5 gives 100px.
        return top != null ? (int) (top.getMeasuredHeight() * openRatio) : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View top = getTopView();
        if (top != null) {
            top.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        View content = getContentView();
        if (content != null) {
            // Content fills what the offset leaves: a 1000px layout with offset 100 gives the
            // content 900px, never below 0.
            int h = Math.max(0, height - getOffset());
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int offset = getOffset();
        View top = getTopView();
        if (top != null) {
            int h = top.getMeasuredHeight();
            // The top view slides in from above as it opens.
            top.layout(0, offset - h, width, offset);
        }
        View content = getContentView();
        if (content != null) {
            content.layout(0, offset, width, offset + content.getMeasuredHeight());
        }
    }
}
