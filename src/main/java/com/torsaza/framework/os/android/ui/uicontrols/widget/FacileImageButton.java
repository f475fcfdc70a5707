/*
 * An ImageButton that sinks by 2% of its measured height on touch down and springs back 20 ms
 * after touch up. It also builds unstarted slide-out and slide-in translationY animators for
 * callers to start. dismiss and show flip isShown, which onTouchEvent checks so the press feedback
 * runs only while the button is shown.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;

import com.nineoldandroids.animation.ObjectAnimator;

/**
 * 一个简单的ImageButton
 *
 */
public class FacileImageButton extends ImageButton {

    ///view显示状态
    protected boolean isShown=true;

    public FacileImageButton(Context context) {
        super(context);
        init();
    }

    public FacileImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FacileImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isShown){
            // Masking strips the pointer-index bits, so multi-pointer events compare correctly.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                performButtonDownAnimation();
                break;
            case MotionEvent.ACTION_UP:
                performButtonRestoreAnimation();
                break;
            }
        }
        // The touch is always passed on, so clicks work whether or not the animation ran.
        return super.onTouchEvent(event);
    }

    private void performButtonRestoreAnimation() {
        postDelayed(new Runnable(){
            @Override
            public void run() {
                // clearAllAnimations is static: it stops every animation in the library's handler,
                // not only this button's.
                ObjectAnimator.clearAllAnimations();
                ObjectAnimator animator = ObjectAnimator.ofFloat(FacileImageButton.this, "translationY", new float[]{0f});
                animator.start();
            }
        },20);
    }


    private void performButtonDownAnimation() {
        ObjectAnimator.clearAllAnimations();
        // Example: a measured height of 100 sinks the button 2 px over 50 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(FacileImageButton.this, "translationY", new float[]{0.02f*getMeasuredHeight()});
        animator.setDuration(50);
        animator.start();
    }

    public ObjectAnimator dismiss(final long delayms){
        final int duration=250;
        int measuredHeight=getMeasuredHeight();
        // Example: a height of 100 first rises to -12, then drops to 100 over 250 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", new float[]{-0.12f*measuredHeight,measuredHeight});
        animator.setDuration(duration);
        animator.setStartDelay(delayms);
        // isShown changes when the animator is built, not when it starts, so press feedback stops
        // right away.
        isShown=false;
        return animator;
    }

    public ObjectAnimator show(long delayms){
        int measuredHeight=getMeasuredHeight();
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", new float[]{0f});
        // Overshoot tension 1.3 lets the button pass 0 slightly before settling.
        animator.setInterpolator(new OvershootInterpolator(1.3f));
        animator.setDuration(350);
        animator.setStartDelay(delayms);
        isShown=true;
        return animator;
    }

}
