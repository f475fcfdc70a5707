/*
 * Animates a page turn between two bitmap captures of a view, which createScreenShots produces.
 * draw renders the frame for the current time, isOver reports when the effect's duration has
 * passed, and stop marks the animation finished and recycles both captures. Progress depends on
 * time since construction, not on how many frames were drawn. Each capture is also tracked weakly
 * in a static list, so clearScreenShots can recycle any capture that is still alive.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.model.viewer.config.MultimediaSetting;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.tool.DragHelperConstant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 两张页面截图之间的翻页动画：按 AnimationFX 的类型和时长，由 draw 逐帧画出旧页到新页的过渡。
 * 动画拥有两张截图，stop 时回收。
 */
public class AndroidBmpAnimator {
    // 所有截图，clearScreenShots 时统一回收
    private static final ArrayList<WeakReference<Bitmap>> screenShots = new ArrayList<WeakReference<Bitmap>>();

    /**
     * Owned by this animator and recycled in stop; clearScreenShots may recycle them earlier,
     * which draw tolerates through usable.
     */
    private Bitmap lastScreen;
    private Bitmap nextScreen;
    private final int fxType;
    private final long duration;
    private final long startTime;
    private boolean backward;
    private final int bkColor;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadowPaint = new Paint();
    private boolean stopped = false;

    public AndroidBmpAnimator(AndroidKJViewer viewer, Activity activity, Bitmap lastScreen, Bitmap nextScreen,
            AnimationFX fxInfo, TextBackground bkg) {
        this.lastScreen = lastScreen;
        this.nextScreen = nextScreen;
        this.fxType = (fxInfo == null) ? AnimationFX.FX_NONE : fxInfo.fxType;
        // The duration is 0 for a null fxInfo or FX_NONE, and negative durations clamp to 0; a
        // zero duration makes progress 1 at once, so draw shows only the new page.
        this.duration = (fxInfo == null || fxType == AnimationFX.FX_NONE) ? 0 : Math.max(0, fxInfo.fxDuration);
        this.backward = isBackward(viewer, fxInfo);
        // Without a background setting, the area left by sliding pages is filled with opaque
        // white.
        this.bkColor = (bkg == null) ? 0xffffffff : bkg.bkColor;
        // uptimeMillis is monotonic, so a change of the wall clock cannot stretch or skip the
        // animation.
        this.startTime = SystemClock.uptimeMillis();
    }

    // 向前翻页、后退的动画方向相反
    private static boolean isBackward(AndroidKJViewer viewer, AnimationFX fx) {
        if (fx == null) {
            return false;
        }
        // Slide-down always runs backward, whichever setting it came from.
        if (fx.fxType == AnimationFX.FX_SLIDE_DOWN) {
            return true;
        }
        if (viewer == null || viewer.setting == null || viewer.setting.mediaSetting == null) {
            return false;
        }
        MultimediaSetting m = viewer.setting.mediaSetting;
        // The comparison uses identity: the animation runs backward only when fx is the exact
        // configured object for the previous text page, the previous picture page or navigate
        // back.
        return fx == m.aniFXTxtPrevPage || fx == m.aniFXPicPrevPage || fx == m.aniFXNavigateBack;
    }

    /**
     * 指定动画方向：true 为后退（上一页）。
     */
    void setBackward(boolean backward) {
        this.backward = backward;
    }

    /**
     * 截下视图当前的画面。
     *
     * @return 截图，视图为空或尚无大小时为 null
     */
    public static Bitmap createScreenShots(View v) {
        // A view that has not been laid out has size 0, and createBitmap throws on a zero size, so
        // null is returned first.
        if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) {
            return null;
        }
        Bitmap bmp;
        // ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 capture needs about 8 MB; running out
        // of memory returns null instead of throwing.
        try {
            bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return null;
        }
        Canvas canvas = new Canvas(bmp);
        v.draw(canvas);
        // Each capture prunes entries that were collected or already recycled, so the list stays
        // bounded by the live captures.
        synchronized (screenShots) {
            Iterator<WeakReference<Bitmap>> it = screenShots.iterator();
            while (it.hasNext()) {
                Bitmap b = it.next().get();
                if (b == null || b.isRecycled()) {
                    it.remove();
                }
            }
            // A weak reference lets a capture be collected once no animator holds it; the list
            // alone does not keep it alive.
            screenShots.add(new WeakReference<Bitmap>(bmp));
        }
        return bmp;
    }

    /**
     * 回收所有还未回收的截图。
     */
    public static void clearScreenShots() {
        // Captures are recycled even while an animator still holds them; draw then treats them as
        // missing.
        synchronized (screenShots) {
            for (WeakReference<Bitmap> ref : screenShots) {
                Bitmap b = ref.get();
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
            screenShots.clear();
        }
    }

    private float progress() {
        // A stopped animation, or one without a duration, counts as finished.
        if (stopped || duration <= 0) {
            return 1f;
        }
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // With a duration of 300 and 150 ms elapsed, progress is 0.5; values past 1 are clamped,
        // so the last frame lands exactly on the new page.
        return Math.min(1f, Math.max(0f, (float) elapsed / duration));
    }

    public boolean isOver() {
        return progress() >= 1f;
    }

    /**
     * 画出当前一帧。
     */
    public void draw(Canvas canvas) {
        Bitmap last = usable(lastScreen);
        Bitmap next = usable(nextScreen);
        // Without a usable new page nothing is drawn, and the canvas keeps its previous content.
        if (next == null) {
            return;
        }
        float p = progress();
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // With no old page, or once the animation is finished, only the new page is shown.
        if (last == null || p >= 1f) {
            canvas.drawBitmap(next, 0, 0, paint);
            return;
        }
        // Fills the area that neither bitmap covers while the pages slide.
        canvas.drawColor(bkColor);
        switch (fxType) {
        // Forward at p = 0.25 on a canvas 400 wide: the old page is drawn at x = -100 and the new
        // one at 300, so the new page enters from the right; backward mirrors this.
        case AnimationFX.FX_SLIDE:
            if (!backward) {
                canvas.drawBitmap(last, -p * w, 0, paint);
                canvas.drawBitmap(next, w - p * w, 0, paint);
            } else {
                canvas.drawBitmap(last, p * w, 0, paint);
                canvas.drawBitmap(next, -w + p * w, 0, paint);
            }
            break;
        case AnimationFX.FX_SLIDE_UP:
            // The new page rises from the bottom edge; backward does not affect the vertical
            // slides.
            canvas.drawBitmap(last, 0, -p * h, paint);
            canvas.drawBitmap(next, 0, h - p * h, paint);
            break;
        case AnimationFX.FX_SLIDE_DOWN:
            canvas.drawBitmap(last, 0, p * h, paint);
            canvas.drawBitmap(next, 0, -h + p * h, paint);
            break;
        case AnimationFX.FX_CURL:
            drawCover(canvas, last, next, p, w, h);
            break;
        case AnimationFX.FX_FADE:
            canvas.drawBitmap(last, 0, 0, paint);
            // A copy of the paint is used so that the shared paint keeps full alpha for later
            // frames; alpha grows with progress, for example 127 at p = 0.5.
            Paint fade = new Paint(paint);
            fade.setAlpha((int) (255 * p));
            canvas.drawBitmap(next, 0, 0, fade);
            break;
        // FX_NONE and unknown types show the new page at once.
        default:
            canvas.drawBitmap(next, 0, 0, paint);
            break;
        }
    }

    // 向前：旧页从右向左收起，露出下面的新页；后退：新页从左向右盖上旧页。翻起的边缘带阴影
    private void drawCover(Canvas canvas, Bitmap last, Bitmap next, float p, int w, int h) {
        // Forward at p = 0.25 and width 400 puts the edge at 300, so the left 300 pixels still
        // show the old page over the new one; backward at the same p, the new page covers the left
        // 100.
        Bitmap under = backward ? last : next;
        Bitmap over = backward ? next : last;
        int edge = backward ? (int) (p * w) : (int) ((1f - p) * w);
        canvas.drawBitmap(under, 0, 0, paint);
        canvas.save();
        // The clip limits the top page to the strip left of the edge, and save/restore keeps it
        // from affecting the shadow and later draws.
        canvas.clipRect(0, 0, edge, h);
        canvas.drawBitmap(over, 0, 0, paint);
        canvas.restore();
        int shadow = DragHelperConstant.ShadowWidthBold;
        // No shadow is drawn while the edge sits at either side; the gradient fades from
        // translucent black at the edge to transparent at the shadow's width.
        if (shadow > 0 && edge > 0 && edge < w) {
            shadowPaint.setShader(new LinearGradient(edge, 0, edge + shadow, 0, 0x66000000, 0x00000000,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(edge, 0, edge + shadow, h, shadowPaint);
        }
    }

    private static Bitmap usable(Bitmap b) {
        return (b != null && !b.isRecycled()) ? b : null;
    }

    /**
     * 结束动画并回收两张截图。
     */
    public void stop() {
        // Once stopped, progress reports 1, so isOver is true, and draw, with no usable bitmaps
        // left, draws nothing.
        stopped = true;
        if (lastScreen != null && !lastScreen.isRecycled()) {
            lastScreen.recycle();
        }
        if (nextScreen != null && !nextScreen.isRecycled()) {
            nextScreen.recycle();
        }
        // The fields are cleared so that a second stop or a later draw never touches recycled
        // bitmaps.
        lastScreen = null;
        nextScreen = null;
    }
}
