package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;

import com.d.a.l;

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
            // Masking strips the pointer index bits, so the switch sees only the action itself.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Press feedback only runs while the button is shown; the event always goes on to
                // super, so normal click handling is kept.
                performButtonDownAnimation();
                break;
            case MotionEvent.ACTION_UP:
                performButtonRestoreAnimation();
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    private void performButtonRestoreAnimation() {
        // Waits 20 ms, then moves translationY back to 0.
        postDelayed(new Runnable(){
            @Override
            public void run() {
                l.C();
                l animator = l.a(FacileImageButton.this, "translationY", new float[]{0f});
                animator.a();
            }
        },20);
    }


    private void performButtonDownAnimation() {
        l.C();
        // Moves down by 2% of the measured height, for example 2 px for a 100 px button.
        l animator = l.a(FacileImageButton.this, "translationY", new float[]{0.02f*getMeasuredHeight()});
        animator.a_(50);
        animator.a();
    }

    public l dismiss(final long delayms){
        final int duration=250;
        int measuredHeight=getMeasuredHeight();
        // Moves up by 12% first, then down by the full height. For example, a 100 px button goes
        // to -12, then to 100.
        l animator = l.a(this, "translationY", new float[]{-0.12f*measuredHeight,measuredHeight});
        animator.a_(duration);
        animator.a(delayms);
        // Flags are set right away, before any movement, so press feedback stops or resumes at
        // once.
        isShown=false;
        return animator;
    }

    public l show(long delayms){
        int measuredHeight=getMeasuredHeight();
        l animator = l.a(this, "translationY", new float[]{0f});
        // Overshoot of 1.3 lets the button pass 0 slightly before settling there.
        animator.a(new OvershootInterpolator(1.3f));
        animator.a_(350);
        animator.a(delayms);
        isShown=true;
        return animator;
    }

}
