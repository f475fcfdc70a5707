/*
 * Rounds the corners of an ImageView's picture. The normal drawing is rendered into an offscreen
 * bitmap, a rounded rectangle is drawn into a second bitmap, and the picture is composited onto it
 * with SRC_IN, so only pixels inside the rounded shape survive. The radius comes from the
 * borderRadius attribute.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torsaza.framework.hd.R;

/**
 * An ImageView with rounded corners: the picture is drawn into a rounded-rectangle mask with a
 * SRC_IN transfer mode. The corner radius is the borderRadius attribute (6dp by default).
 */
public class RoundImageViewByXfermode extends ImageView {

    /**
     * Left at its default opaque colour; only the coverage of the rounded rectangle it draws
     * matters, not its colour.
     */
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * SRC_IN keeps source pixels only where the destination, here the rounded mask, is already
     * drawn, which makes the corners transparent.
     */
    private final Paint srcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF rect = new RectF();

    private float radius;

    public RoundImageViewByXfermode(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 6 dp is used when the attribute is missing; at density 2 that is 12 px.
        radius = 6 * context.getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{R.attr.borderRadius});
            radius = a.getDimension(0, radius);
            a.recycle();
        }
        srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // With no size or no drawable there is nothing to mask, and a zero size could not create a
        // bitmap, so the plain ImageView drawing is used.
        if (w <= 0 || h <= 0 || getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }
        // The superclass draws into this bitmap instead of the screen, so scaling and the image
        // matrix are applied before masking.
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        super.onDraw(new Canvas(picture));
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        rect.set(0, 0, w, h);
        c.drawRoundRect(rect, radius, radius, maskPaint);
        c.drawBitmap(picture, 0, 0, srcPaint);
        canvas.drawBitmap(result, 0, 0, null);
        // Both bitmaps are created anew on every draw and freed right after compositing.
        picture.recycle();
        result.recycle();
    }
}
