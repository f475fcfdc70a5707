/*
 * An ImageView that keeps its drawable and reads the screen width, and fades from 0.6 to full
 * alpha after a layout change while drawAlpha is set. It also holds a self-rescheduling routine
 * that slides the drawable horizontally one pixel per step. startAnimation sets the drawable's
 * bounds at drawableX, reverses mSlidingDirection at either edge, and posts itself again after 50
 * ms, or after 10 s at an edge. It keeps going until stopAnimation sets the stop flag.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class AnimationImageView extends ImageView {

    private Drawable mDrawable;
    private int mScreenWidth;
    // 图片X坐标
    int drawableX = 0;
    // 滑动方向
    int mSlidingDirection = 1;
    private boolean mBStopAnimation = false;
    private boolean drawAlpha = false;

    public AnimationImageView(Context context) {
        super(context);
        init();
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimationImageView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Read once at construction from the display metrics.
        mScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Kept so the slide routine can move the drawable's bounds.
        mDrawable = drawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // After measuring, the view is laid out again at its current left, top and right, with the
        // bottom 500 px below its current bottom.
        layout(getLeft(), getTop(), getRight(), getBottom() + 500);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // A one-shot fade: the flag is cleared when the fade ends, so later layout changes do
            // not fade again.
            if (drawAlpha) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", new float[] {
                        0.6f, 1f
                });
                animator.setDuration(3600);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator anim) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animator anim) {
                        drawAlpha = false;
                    }

                    @Override
                    public void onAnimationStart(Animator anim) {
                    }
                });
                animator.start();
            }

        }
    }

    private void startAnimation() {
        // Each step checks the stop flag, so stopAnimation ends the loop at the next step.
        if (mDrawable != null && !mBStopAnimation) {
            removeCallbacks(null);
            // The right bound is at least getRight() + 1; example: drawableX -20, drawable width
            // 400, getRight() 300 gives bounds from -20 to 381.
            mDrawable.setBounds(drawableX, 0,
                    Math.max(drawableX + mDrawable.getIntrinsicWidth(),
                            getRight()) + 1, mDrawable.getIntrinsicHeight());
            // 到达边缘时掉头并停留较长时间
            boolean bReachedEdge = true;
            // 到图片右方的最右端
            if (mSlidingDirection == 1) {
                // Direction 1 moves the drawable left, because drawableX decreases. Example: with
                // width 400 and getRight() 300, the turn comes once drawableX reaches -100.
                if (drawableX + mDrawable.getIntrinsicWidth() <= getRight()) {
                    mSlidingDirection = -1;
                } else {
                    bReachedEdge = false;
                }
                // 到图片左方的最左端
            } else {
                // Moving right, the turn comes once the drawable's left edge reaches the view's
                // left.
                if (drawableX >= getLeft()) {
                    mSlidingDirection = 1;
                } else {
                    bReachedEdge = false;
                }
            }
            // At an edge the direction has already flipped, so this step already moves the other
            // way.
            drawableX -= mSlidingDirection;

            // Pauses 10 s on reaching an edge and steps every 50 ms otherwise.
            int duration = bReachedEdge ? 10000 : 50;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAnimation();
                    // Redraws after each step so the new bounds show.
                    postInvalidate();
                }
            }, duration);
        }
    }

    /**
     * 停止动画
     */
    public void stopAnimation() {
        mBStopAnimation = true;
        removeCallbacks(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }
}
