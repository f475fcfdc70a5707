/*
 * Draws a faint full ring and a 90-degree arc whose start angle follows the uptime clock. Each
 * draw asks for another frame while the view is visible, so the arc keeps spinning without a
 * timer. onSizeChanged fits a centred square, inset by the stroke width, that both arcs use.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning loading wheel: a light circle with a coloured arc turning once a second while the
 * view is visible.
 */
public class ProgressWheel extends View {

    /**
     * Milliseconds per full turn of the arc.
     */
    private static final long TURN_MILLIS = 1000;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 3 * context.getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(0x331E88E5);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(0xFF1E88E5);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses the largest centred square and insets it by one stroke width so the stroke is not
        // clipped at the edge. For example, w=200, h=100 and stroke 3 give left 53, top 3, right
        // 147 and bottom 97.
        float inset = barPaint.getStrokeWidth();
        float size = Math.min(w, h);
        float left = (w - size) / 2 + inset;
        float top = (h - size) / 2 + inset;
        bounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // Maps the time within the current second onto 0 to 360 degrees; 250 ms gives 90. The "-
        // 90" starts the arc at 12 o'clock, because drawArc counts from 3 o'clock, so at 250 ms
        // the arc covers 12 to 3.
        float angle = (SystemClock.uptimeMillis() % TURN_MILLIS) * 360f / TURN_MILLIS;
        canvas.drawArc(bounds, angle - 90, 90, false, barPaint);
        // The next frame is requested only while visible; a hidden wheel stops redrawing.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
