package com.makeramen.roundedimageview;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView.ScaleType;

import com.squareup.picasso.Transformation;

import java.util.Arrays;

/**
 * Builder for a rounded-corner bitmap transformation ({@link Transformation}).
 */
public final class RoundedTransformBuilder {

    /**
     * Indexes 0 to 3 hold one radius per corner, in pixels; all zero means no rounding.
     */
    private float[] cornerRadii = new float[]{0,0,0,0};
    private boolean oval = false;
    private float borderWidth = 0;
    private ColorStateList borderColor = ColorStateList.valueOf(Color.BLACK);
    private ScaleType scaleType = ScaleType.FIT_CENTER;

    private final DisplayMetrics displayMetrics;

    public RoundedTransformBuilder() {
        // Dp values are converted with the system display metrics, not those of an app Context. At
        // density 2.0, 8dp becomes 16px.
        displayMetrics = Resources.getSystem().getDisplayMetrics();
    }

    /**
     * Sets the scale type for the transformation
     *
     * @param scaleType scaling of the image to fit the image view
     * @see ScaleType
     */
    public RoundedTransformBuilder setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    /**
     * Set the corner radius for all corners in pixels.
     *
     * @param radius the radius for all corners in pixels
     */
    public RoundedTransformBuilder setCornerRadius(float radius) {
        this.cornerRadii[0] = radius;
        this.cornerRadii[1] = radius;
        this.cornerRadii[2] = radius;
        this.cornerRadii[3] = radius;
        return this;
    }

    /**
     * Set a single corner radius by index (0-3).
     *
     * @param index  the index of the radius to set (0-3)
     * @param radius the radius for one corner in pixels
     */
    public RoundedTransformBuilder setCornerRadiusAt(int index, float radius) {
        // Only 0 to 3 are valid; any other index throws ArrayIndexOutOfBoundsException.
        this.cornerRadii[index] = radius;
        return this;
    }

    /**
     * Set the corner radius for all corners in dp.
     *
     * @param dp the radius for all corners in dp
     */
    public RoundedTransformBuilder setCornerRadiusDp(float dp) {
        return setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    /**
     * Set a single corner radius by index (0-3) in dp.
     *
     * @param index the index of the radius to set (0-3)
     * @param dp    the radius for one corner in dp
     */
    public RoundedTransformBuilder setCornerRadiusDpAt(int index, float dp) {
        return setCornerRadiusAt(index, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                displayMetrics));
    }

    /**
     * @param width the width of the border, in pixels
     */
    public RoundedTransformBuilder setBorderWidth(float width) {
        this.borderWidth = width;
        return this;
    }

    /**
     * Set the border width in dp
     *
     * @param dp width of the border, in dp
     */
    public RoundedTransformBuilder setBorderWidthDp(float dp) {
        this.borderWidth =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return this;
    }

    /**
     * Set the border color with a color int.
     */
    public RoundedTransformBuilder setBorderColor(int color) {
        this.borderColor = ColorStateList.valueOf(color);
        return this;
    }

    /**
     * Set the border with a ColorStateList
     */
    public RoundedTransformBuilder setBorderColor(ColorStateList color) {
        this.borderColor = color;
        return this;
    }

    /**
     * Set whether the bitmap is an oval.
     *
     * @param oval true if the bitmap should be an oval
     */
    public RoundedTransformBuilder setOval(boolean oval) {
        this.oval = oval;
        return this;
    }

    public Transformation build() {
        // The returned object reads this builder's fields each time it runs, and the radii array
        // is shared, so calling setters after build() also changes transformations already built.
        return new Transformation() {
            @Override public Bitmap transform(Bitmap source) {
                Bitmap toTransform = RoundedDrawable.fromBitmap(source)
                        .setScaleType(scaleType)
                        .setCornerRadius(cornerRadii[0], cornerRadii[1], cornerRadii[2], cornerRadii[3])
                        .setBorderWidth(borderWidth)
                        .setBorderColor(borderColor)
                        .setOval(oval)
                        .toBitmap();

                // Unless the result equals the source, the source is recycled and must not be used
                // by the caller afterwards.
                if (!source.equals(toTransform)) {
                    source.recycle();
                }

                return toTransform;
            }

            @Override public String key() {
                // The string covers every setting that affects the output, so equal settings give
                // equal strings. A new setting must be added here, or differently configured
                // transformations would return the same string.
                return "r:" + Arrays.toString(cornerRadii) + "b:" + borderWidth + "c:" + borderColor + "o:" + oval;
            }
        };
    }
}
