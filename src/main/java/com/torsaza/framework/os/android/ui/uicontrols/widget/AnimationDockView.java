/*
 * An ImageView that, on each layout change, jumps 500 px to the right while invisible, then after
 * 1 s slides back to its laid-out x over 500 ms and starts a repeating shake. One shake is four
 * 130 ms translationX steps alternating between -10 and +10 px. When a shake ends, the next is
 * scheduled 3 s later if the stop flag is clear, the shake is still the current one and the view
 * is attached. mGuideAnimator holds the only shake allowed to reschedule itself.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * 带边栏动画 在边栏级加进友好提示的动画
 */
public class AnimationDockView extends ImageView {

    public enum DockPostion {
        RIGHT, LEFT
    }

    // 动画来回移动的距离
    int mAnimationDistance = 10;
    // Dock位置
    private DockPostion mPosition = DockPostion.RIGHT;
    /**
     * Set by stopAnimation and cleared by startAnimation; stopping does not cancel a running
     * shake, it only blocks the next one.
     */
    private boolean mBStopAnimation = false;
    // 当前的友好提示动画
    private AnimatorSet mGuideAnimator;

    public AnimationDockView(Context context) {
        super(context);
        init();
    }

    public AnimationDockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimationDockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    /**
     * 准备移动
     */
    private void prpareShowingAnimation() {
        // INVISIBLE keeps the view's layout space while it waits off to the side.
        setVisibility(INVISIBLE);
        AnimatorSet as = new AnimatorSet();
        as.playTogether(ObjectAnimator.ofFloat(this, "translationX", new float[] {
                500
        }));
        // Zero duration applies the 500 px offset at once, before the first visible frame.
        as.setDuration(0);
        as.start();
    }

    /**
     * 将dock移入或移出屏幕 需要layout之后执行
     */
    private void startShowingAnimation() {
        setVisibility(VISIBLE);
        AnimatorSet as = new AnimatorSet();
        // The target is getLeft() read now, after layout, which is why this must run after layout:
        // animating x back to left brings translationX back to 0.
        as.playTogether(ObjectAnimator.ofFloat(this, "x", new float[] {
                getLeft()
        }));
        as.setDuration(500);
        as.setStartDelay(1000);

        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Chains into the shake; startAnimation clears the stop flag, so each layout
                // change restarts shaking even after stopAnimation.
                startAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        as.start();

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only size or position changes replay the slide-in; layout passes with unchanged bounds
        // leave it alone.
        if (changed) {
            prpareShowingAnimation();
            // 将dock移入或移出屏幕
            startShowingAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes a shake that exists but is not running, such as one whose loop ended because the
        // window token was null after a detach.
        if (!mBStopAnimation && mGuideAnimator != null && !mGuideAnimator.isStarted()) {
            startGuideAnimation(600);
        }
    }

    /**
     * 设置Dock位置
     *
     * @param position
     */
    public void setDockPosition(DockPostion position) {
        mPosition = position;
    }

    /**
     * 开启动画
     */
    public void startAnimation() {
        mBStopAnimation = false;
        startGuideAnimation(600);
    }

    /**
     * 停止动画
     */
    public void stopAnimation() {
        mBStopAnimation = true;
    }

    /**
     * 友好提示动画
     */
    private void startGuideAnimation(long delayTime) {

        // The new set becomes current before the old one is cancelled, so the old set's end
        // callback sees animation != mGuideAnimator and does not start a second loop.
        AnimatorSet previous = mGuideAnimator;
        AnimatorSet as = new AnimatorSet();
        mGuideAnimator = as;
        if (previous != null) {
            previous.cancel();
        }
        // Each step starts from the current translationX, so the first step of a later loop moves
        // from +10 to -10.
        as.playSequentially(ObjectAnimator.ofFloat(this, "translationX", new float[] {
                -mAnimationDistance
        }), ObjectAnimator.ofFloat(this, "translationX", new float[] {
                mAnimationDistance
        }), ObjectAnimator.ofFloat(this, "translationX",
                new float[] {
                        -mAnimationDistance
                }),
                ObjectAnimator.ofFloat(this, "translationX", new float[] {
                        mAnimationDistance
                }));
        as.setStartDelay(delayTime);
        // An AnimatorSet's duration applies to each child, so one shake takes 4 × 130 = 520 ms
        // after its start delay.
        as.setDuration(130);
        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // All three checks are needed: the stop flag, being the current set, and still
                // having a window token.
                if (!mBStopAnimation && animation == mGuideAnimator && getWindowToken() != null) {
                    startGuideAnimation(3000);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        as.start();

    }
}
