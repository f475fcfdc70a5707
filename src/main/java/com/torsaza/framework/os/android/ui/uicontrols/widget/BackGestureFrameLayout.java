/*
 * Watches touches passing through to its children and takes over a rightward swipe begun within 40
 * dp of the left edge. onInterceptTouchEvent records where the touch went down. During moves it
 * claims the stream once the horizontal travel passes the touch slop and is more than twice the
 * vertical travel. From then on onTouchEvent feeds a VelocityTracker, and on release it calls
 * OnBack if the swipe covered more than a third of the width or was fast enough. When the gesture
 * is disabled or no listener is set, touches pass on as usual.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A frame that turns a swipe to the right, begun near the left edge, into a back action. The
 * swipe must be mostly horizontal and cover a third of the width (or be a fast fling).
 */
public class BackGestureFrameLayout extends FrameLayout {

    public interface OnBackGestureListener {
        void OnBack();
    }

    private OnBackGestureListener listener;

    private boolean enableBackGesture = true;

    private final int touchSlop;

    private final int edgeWidth;

    private final int minFlingVelocity;

    private float downX;

    private float downY;

    private boolean tracking;

    private boolean dragging;

    private VelocityTracker velocityTracker;

    public BackGestureFrameLayout(Context context) {
        this(context, null);
    }

    public BackGestureFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        // Eight times the system minimum fling speed, so only a quick flick counts without a long
        // swipe.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 8;
        // The edge zone is 40 dp; at density 3 that is 120 px from the left.
        edgeWidth = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    public void setBackGeastureListener(OnBackGestureListener listener) {
        this.listener = listener;
    }

    public void setEnableBackGesture(boolean enable) {
        this.enableBackGesture = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both the enable flag and a listener are needed before any tracking starts.
        if (!enableBackGesture || listener == null) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // With a 120 px edge zone, a touch down at x 90 is tracked and one at x 200 is
                // not.
                tracking = downX <= edgeWidth;
                dragging = false;
                resetVelocity();
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    trackVelocity(ev);
                    float dx = ev.getX() - downX;
                    float dy = Math.abs(ev.getY() - downY);
                    // With dy 20, dx must exceed 40 and the touch slop; with dx 50 and dy 30, dx
                    // is below 60 and the swipe is treated as vertical.
                    if (dx > touchSlop && dx > dy * 2) {
                        dragging = true;
                        // Returning true takes the rest of the gesture from the children, which
                        // receive a cancel event. The remaining events then go to onTouchEvent.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Until a drag has been claimed, touches reaching this view are handled as usual.
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                float vx = 0;
                if (velocityTracker != null) {
                    // The units of 1000 give the velocity in pixels per second, the same units as
                    // minFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000);
                    vx = velocityTracker.getXVelocity();
                }
                dragging = false;
                tracking = false;
                resetVelocity();
                // On a 1080 px wide view, a release after more than 360 px, or a fast enough
                // flick, calls OnBack.
                if ((dx > getWidth() / 3f || vx > minFlingVelocity) && listener != null) {
                    listener.OnBack();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                tracking = false;
                resetVelocity();
                break;
        }
        // While dragging, every event is consumed, so nothing below this view sees the rest of the
        // gesture.
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    /**
     * The tracker is recycled after each gesture and obtained again on the next one.
     */
    private void resetVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
