/*
 * An ImageView that draws a processed avatar bitmap on top of its normal content, anchored at the
 * bottom-left. setAvatarImage rounds the avatar's corners, draws it inset by mPaddingMask inside a
 * copy of the shadow mask, and places the result mPaddingLeft from the left with its bottom on the
 * view's bottom. onLayout re-anchors that rectangle whenever the view's size is known. On screens
 * wider than 640 px the view is scaled by 1.15 and shifted by translations set in onLayout. Both
 * static helpers recycle the bitmap they transform, but not the mask, so callers must not reuse it
 * afterwards.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;
import com.torsaza.framework.hd.R;

public class AvatarImageView extends ImageView {
    /**
     * Horizontal offset of the avatar: 18 dp converted to pixels.
     */
    private int mPaddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            18, getResources().getDisplayMetrics());
    // 内部边框,遮罩层
    private Bitmap mMaskBmp;
    // vip图标
    private Bitmap mVipBmp;
    // 头像
    private Bitmap mAvatarBmp;
    // 头像切边间距
    private int mPaddingMask = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            5, getResources().getDisplayMetrics());
    // 外层区域矩形
    private Rect mViewRect;
    /**
     * Source rectangle covering the whole processed avatar.
     */
    private Rect mAvatarRect;
    /**
     * Destination rectangle in view coordinates, set in setAvatarImage and moved in onLayout.
     */
    private Rect mAvatarDrawRect;
    private Paint paint;
    // 是否绘制vip标志
    private boolean mDrawVipEnable;

    /**
     * 获取将圆角图片切割出来的Bitmap
     *
     * @param bitmap 原始图片
     * @param pixels 圆角半径
     * @return
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
        Bitmap mBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);
        // Only this fill's alpha matters: with SRC_IN, the bitmap drawn next keeps its pixels only
        // where the rounded rectangle is opaque.
        final int color = 0xFF424242;
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        // Starts fully transparent, so the corners outside the rounded rectangle stay clear.
        mCanvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        mCanvas.drawRoundRect(rectF, pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mCanvas.drawBitmap(bitmap, rect, rect, paint);
        // The input is recycled here, so the caller's bitmap is unusable after this call.
        bitmap.recycle();
        return mBitmap;
    }

    /**
     * 为Bitmap原图增加切边
     *
     * @param source
     * @param padding
     * @return
     */
    public static Bitmap getMaskedBitmap(Bitmap source, Bitmap mask, int padding) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // The output takes the mask's size; example: a 100×100 mask with padding 10 draws the
        // source scaled into (10,10)-(90,90), an 80×80 area.
        Bitmap newBitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(mask, 0, 0, paint);
        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        Rect rect2 = new Rect(padding, padding, mask.getWidth() - padding,
                mask.getHeight() - padding);
        // Drawn with normal blending over the mask, so the mask shows only in the padding border.
        canvas.drawBitmap(source, rect, rect2, paint);
        source.recycle();
        return newBitmap;
    }

    public AvatarImageView(Context context) {
        super(context);
        init();
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Screens wider than 640 px get a 1.15 scale, offset later in onLayout.
        if (getResources().getDisplayMetrics().widthPixels > 640) { // 屏幕宽度大于640像素时进行缩放
            ViewHelper.setScaleX(this, 1.15f);
            ViewHelper.setScaleY(this, 1.15f);
        }
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
        }
    }

    /**
     * 初始化头像
     **/
    public void setAvatarImage(Bitmap avatarBmp) {
        if (mMaskBmp == null) {
            // Loaded once and copied to ARGB_8888, so finalize recycles the copy rather than the
            // resource bitmap.
            mMaskBmp = ((BitmapDrawable) getResources().getDrawable(
                    R.drawable.avatar_nested_shadow_mask)).getBitmap()
                    .copy(Bitmap.Config.ARGB_8888, false);
        }
        // 如果头像不为空，回收
        if (mAvatarBmp != null) {
            // The previous processed avatar is released before it is replaced; passing null only
            // clears it.
            mAvatarBmp.recycle();
            mAvatarBmp = null;
        }
        // 将头像赋于mAvatarBmp
        mAvatarBmp = avatarBmp;
        if (mAvatarBmp != null) {
            // 生成圆角图片
            mAvatarBmp = getRoundedCornerBitmap(mAvatarBmp, 95);
            // The corner radius is a fixed 95 px, whatever the avatar's size.
            if (mAvatarBmp != null) {
                // mAvatarBmp添加切边
                if (mMaskBmp != null) {
                    mAvatarBmp = getMaskedBitmap(mAvatarBmp, mMaskBmp, mPaddingMask);
                }
                // When mMaskBmp is null, the rounded avatar is drawn without the inset border.
                if (mAvatarBmp != null) {
                    if (mAvatarRect == null) {
                        mAvatarRect = new Rect();
                    }
                    // 头像源区域
                    mAvatarRect.set(0, 0, mAvatarBmp.getWidth(), mAvatarBmp.getHeight());
                    if (mAvatarDrawRect == null) {
                        mAvatarDrawRect = new Rect();
                    }
                    // 设置图片的边距
                    int baseMarginLeft = mPaddingLeft;
                    // The avatar is bottom-aligned: top = view height minus avatar height.
                    // mViewRect only exists after the first layout; onLayout repositions it then.
                    int baseMarginTop = (mViewRect != null ? mViewRect.height() : getHeight())
                            - mAvatarRect.height();
                    mAvatarDrawRect.set(baseMarginLeft, baseMarginTop, baseMarginLeft
                            + mAvatarRect.width(), baseMarginTop + mAvatarRect.height());
                    // Invalidates from any thread so the new avatar is drawn.
                    postInvalidate();
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout, not only on changes, so mViewRect always matches the current size.
        if (mViewRect == null) {
            mViewRect = new Rect(0, 0, getWidth(), getHeight());
        } else {
            mViewRect.set(0, 0, getWidth(), getHeight());
        }
        if (mAvatarRect != null && mAvatarDrawRect != null) {
            // Moves the rectangle without resizing it, keeping the bottom-left anchor after a size
            // change.
            mAvatarDrawRect.offsetTo(mPaddingLeft, mViewRect.height() - mAvatarRect.height());
        }
        if (getResources().getDisplayMetrics().widthPixels > 640) {
            // 围绕中心点缩放，以下通过可以计算出，表示了缩放时四个边的偏移
            float unZoomHorizontalWidth = mViewRect.width() - mViewRect.width() / 1.15f + 3;
            float unZoomVerticalWidth = mViewRect.height() - mViewRect.height() / 1.15f + 3;
            ViewHelper.setTranslationX(this, -unZoomHorizontalWidth / 2);
            ViewHelper.setTranslationY(this, -unZoomVerticalWidth / 2);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mAvatarBmp != null) {
            // Drawn after super.draw, so the avatar sits above the ImageView's own content.
            canvas.drawBitmap(mAvatarBmp, mAvatarRect, mAvatarDrawRect, paint);
        }
    }

    /**
     * 是否绘制VIP标示
     *
     * @param enable
     */
    public void enableDrawVip(boolean enable) {
        postInvalidate();
        mDrawVipEnable = enable;
    }

    @Override
    protected void finalize() throws Throwable {
        // Recycles the bitmaps this view holds when it is garbage-collected.
        super.finalize();
        if (mMaskBmp != null) {
            mMaskBmp.recycle();
            mMaskBmp = null;
        }
        if (mAvatarBmp != null) {
            mAvatarBmp.recycle();
            mAvatarBmp = null;
        }
        if (mVipBmp != null) {
            mVipBmp.recycle();
            mVipBmp = null;
        }
    }
}
